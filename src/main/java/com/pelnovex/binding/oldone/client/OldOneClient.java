package com.pelnovex.binding.oldone.client;

import com.pelnovex.binding.oldone.RewindPayload;
import com.pelnovex.binding.oldone.dreamer.client.MireMoments;
import com.pelnovex.binding.oldone.mother.client.WombMoments;
import com.pelnovex.binding.oldone.yog.client.GateRim;

/**
 * Client side handling of The Old One's packets.
 */
public final class OldOneClient
{
    private OldOneClient() {}

    /** Route a rewind packet: 0 starts the warning, 1 snaps, 2 adds a streak—see {@link RewindOverlay}. */
    public static void rewind(RewindPayload payload)
    {
        switch (payload.kind())
        {
            case 0 -> RewindOverlay.warn(payload.ticks());
            case 1 -> RewindOverlay.snap(payload.from(), payload.to());
            case 2 -> RewindOverlay.streak(payload.from(), payload.to());
            // Unknown kinds are ignored.
            default -> {}
        }
    }

    /** Start a scene moment; ids come in groups of ten per client handler. */
    public static void moment(int moment, int ticks)
    {
        // Ids 0-9 go to GateRim, 10-19 to MireMoments and 20-29 to WombMoments. Ids 30 and above
        // do nothing. Negative ids reach GateRim, since only upper bounds are checked.
        if (moment < 10)
            GateRim.start(moment, ticks);
        else if (moment < 20)
            MireMoments.start(moment, ticks);
        else if (moment < 30)
            WombMoments.start(moment, ticks);
    }
}
