package com.pelnovex.binding.anatomy;

/**
 * What a slot of a {@link BodyPlan} holds, which decides what tearing it off costs the body (see
 * {@link Tearing}): a head bursts it, legs, fins and tentacles slow it, wings ground it, arms
 * weaken its blows. A torso is part of the body and is never torn away whole.
 */
public enum LimbKind {
    HEAD,
    TORSO,
    ARM,
    LEG,
    WING,
    FIN,
    TAIL,
    TENTACLE
}
