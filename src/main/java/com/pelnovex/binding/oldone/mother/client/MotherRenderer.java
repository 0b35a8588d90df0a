package com.pelnovex.binding.oldone.mother.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.mother.MotherEntity;
import com.pelnovex.binding.oldone.mother.client.MotherMesh.Quads;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the mother. Each frame a {@link MotherShape.Pose} is filled from the
 * entity ({@link #pose}), the {@link MotherMesh} builders turn it into quads
 * for every part, and each part is drawn with its own material: solid
 * textures, {@link Glow} emissives and a wet sheen on top, plus a translucent
 * overlay while she is stilled.
 *
 * There is no shadow.
 */
public class MotherRenderer extends EntityRenderer<MotherEntity> {

  /* ---- textures ---- */
  static final ResourceLocation SAC       = tex("sac");
  static final ResourceLocation SAC_GLOW  = tex("sac_glow");
  static final ResourceLocation SAC_VEINS = tex("sac_veins");
  static final ResourceLocation MUSCLE    = tex("muscle");
  static final ResourceLocation HEART     = tex("heart");
  static final ResourceLocation FAT       = tex("fat");
  static final ResourceLocation VESSEL    = tex("vessel");
  static final ResourceLocation SINEW     = tex("sinew");
  static final ResourceLocation EYE       = tex("eye");
  static final ResourceLocation EYE_GLOW  = tex("eye_glow");
  static final ResourceLocation GLOW      = tex("glow");
  /** The translucent overlay drawn while she is stilled. */
  static final ResourceLocation STILLED   = tex("stilled");

  /**
   * Not unit length; sheen normalizes it.
   */
  private static final double WX=-0.35,WY=0.85,WZ=-0.4; // light dir

  /** The shape at this instant. Reused every frame. */
  private final MotherShape.Pose pose = new MotherShape.Pose();
  private final MotherMesh.Quads sac    = new MotherMesh.Quads();
  private final MotherMesh.Quads light  = new MotherMesh.Quads(); // the sac's emissive layer
  private final MotherMesh.Quads flash  = new MotherMesh.Quads(); // its glowing veins
  private final MotherMesh.Quads muscle = new MotherMesh.Quads();
  private final MotherMesh.Quads crown  = new MotherMesh.Quads();
  private final MotherMesh.Quads fat    = new MotherMesh.Quads();
  private final MotherMesh.Quads strands= new MotherMesh.Quads();
  private final MotherMesh.Quads vessels= new MotherMesh.Quads();
  private final MotherMesh.Quads inner  = new MotherMesh.Quads();
  private final MotherMesh.Quads lids   = new MotherMesh.Quads();
  private final MotherMesh.Quads eyes   = new MotherMesh.Quads();
  private final MotherMesh.Quads iris   = new MotherMesh.Quads(); // drawn full bright
  private final MotherMesh.Quads ropes  = new MotherMesh.Quads();
  private final MotherMesh.Quads veins  = new MotherMesh.Quads();
  private final MotherMesh.Quads heart  = new MotherMesh.Quads();
  private final MotherMesh.Quads lining = new MotherMesh.Quads();
  private final MotherMesh.Quads flaps  = new MotherMesh.Quads(); // double-sided

  // own block light floor
  private static final int OWN_GLOW = 9;
  // added on top of the floor at the height of a beat
  private static final int BEAT_GLOW = 3;
  // own block light while stilled
  private static final int STILL_GLOW = 7;

  public MotherRenderer(EntityRendererProvider.Context ctx) {
    super(ctx);
    // A zero radius turns off the ground shadow.
    this.shadowRadius = 0f;
  }

  @Override
  protected int getBlockLightLevel(MotherEntity e, BlockPos p)
  { int emit = e.mode() == 3 ? STILL_GLOW : OWN_GLOW + Math.round(BEAT_GLOW * Math.min(1f,e.beat(1f))); // her beat raises her own light
    // Never darker than the block light the world already gives.
    return Math.max(emit, super.getBlockLightLevel(e,p)); }

  /**
   * The brightest block light at the probe position, at the centre of the
   * entity's bounding box, and just above the bottom of the box.
   */
  public static int litAt(net.minecraft.world.entity.Entity e,BlockPos here)
  { net.minecraft.world.level.Level lvl=e.level();
    net.minecraft.world.phys.AABB b=e.getBoundingBox();
    int hi=lvl.getBrightness(net.minecraft.world.level.LightLayer.BLOCK,here);
    hi=Math.max(hi,lvl.getBrightness(net.minecraft.world.level.LightLayer.BLOCK,BlockPos.containing(b.getCenter())));
    // The 0.1 lift keeps the probe inside the block she stands in when the box rests on a block
    // top.
    hi=Math.max(hi,lvl.getBrightness(net.minecraft.world.level.LightLayer.BLOCK,BlockPos.containing(b.getCenter().x,b.minY+0.1,b.getCenter().z)));
    return hi; }

  /** Fills {@code p} with the mother's shape at this partial tick, relative
   *  to her interpolated position. */
  static void pose(MotherEntity e, float pt, MotherShape.Pose p) {
    Vec3 foot = e.getPosition(pt), c = e.centre(pt);
    p.set(c.x-foot.x, c.y-foot.y, c.z-foot.z, e.facing(), e.tickCount+pt);
    p.beat = Math.min(1.2,e.beat(pt));
    p.draw = e.hammerDraw(pt);
    // Hardening eases in over 40 ticks of the phase. Stilling eases in over 60.
    p.hard = e.hardened() ? MotherEntity.ease(e.phaseAge(pt)/40f) : 0;
    p.heave= 0;
    if(e.action()==2){ float a=e.actionAge(pt);
      // Heave rises over 20 ticks, then falls over 6. At age 23 it is 1 - ease(0.5).
      p.heave=a<20f ? MotherEntity.ease(a/20f):1.0-MotherEntity.ease((a-20f)/6f);
      Vec3 d=e.aim().subtract(c); if(d.lengthSqr()>1e-6){ d=d.normalize();
        double[]l=new double[3]; p.local(d.x,d.y,d.z, l); p.ax=l[0];p.ay=l[1];p.az=l[2]; }}
    // A negative split age means no split, so split stays 0. Otherwise it eases in over 12 ticks.
    float sp=e.splitAge(pt); p.split=sp<0?0:MotherEntity.ease(sp/12f);
    p.still=e.mode()==3 ? MotherEntity.ease(e.modeAge(pt)/60f):0;
    p.ready(); }

  @Override
  public void render(MotherEntity e, float yaw, float pt,
                     PoseStack ps, MultiBufferSource buf, int packed) {
    final MotherShape.Pose p = pose;
    pose(e, pt, p);

    // camera position relative to her interpolated position
    Vec3 foot = e.getPosition(pt), cam = entityRenderDispatcher.camera.getPosition();
    // Camera offset in the same foot-relative space as the vertices, for the sheen.
    double cx = cam.x-foot.x, cy = cam.y-foot.y, cz = cam.z-foot.z;
    boolean pack = Glow.pack();
    PoseStack.Pose mp = ps.last();

    // clear every part, then rebuild them all for this frame
    for(Quads r:new Quads[]{sac,light,flash,muscle,crown,fat,strands,vessels,inner,lids,eyes,iris,ropes,veins,heart,lining,flaps}) r.clear();
    MotherMesh.sac(p,sac,light,flash);
    MotherMesh.lining(p,lining); MotherMesh.floor(p,lining); MotherMesh.flaps(p,flaps);
    MotherMesh.bands(p,muscle);
    MotherMesh.capOfMuscle(p,muscle,false);
    // The crown goes once split reaches 0.5. The eye below is still drawn at exactly 0.5.
    if(p.split<.5) MotherMesh.capOfMuscle(p,crown,true);
    MotherMesh.fat(p,fat);
    MotherMesh.strands(p,strands);
    MotherMesh.vessels(p,vessels,inner);
    if(p.split<=.5){ float lo=Mth.lerp(pt,e.lidO,e.lid);
      // A near-zero look falls back to her facing.
      Vec3 lk=e.lookO.lerp(e.look,pt); if(lk.lengthSqr()<1e-4) lk=new Vec3(p.fx,0,p.fz);
      MotherMesh.eye(p,lk.x,lk.y,lk.z,lo,eyes,iris,lids,muscle); }

    Vec3[] anc=e.anchors();
    double[] at=new double[anc.length*3];
    // Anchors are flattened into xyz triples relative to her feet, the same space as the mesh.
    for(int i=0;i<anc.length;i++){ at[3*i]=anc[i].x-foot.x; at[3*i+1]=anc[i].y-foot.y; at[3*i+2]=anc[i].z-foot.z; }
    MotherMesh.cords(p,at,e.cutMask(),e.slack(pt),ropes,muscle,veins);
    MotherMesh.heart(p,heart,vessels,inner);

    // packed already includes the raised light from getBlockLightLevel.
    int lit = packed;
    solid(sac,buf.getBuffer(RenderType.entitySolid(SAC)),mp,lit);
    solid(lining,buf.getBuffer(RenderType.entitySolid(MUSCLE)),mp,lit);
    solid(flaps,buf.getBuffer(RenderType.entityCutoutNoCull(SAC)),mp,lit); // two-sided
    solid(muscle,buf.getBuffer(RenderType.entitySolid(MUSCLE)),mp,lit);
    solid(veins,buf.getBuffer(RenderType.entitySolid(MUSCLE)),mp,lit);
    solid(crown,buf.getBuffer(RenderType.entitySolid(HEART)),mp,lit);
    solid(heart,buf.getBuffer(RenderType.entitySolid(HEART)),mp,lit);
    solid(fat,buf.getBuffer(RenderType.entitySolid(FAT)),mp,lit);
    solid(strands,buf.getBuffer(RenderType.entitySolid(SAC)),mp,lit);
    solid(vessels,buf.getBuffer(RenderType.entitySolid(VESSEL)),mp,lit);
    solid(inner,buf.getBuffer(RenderType.entityCutoutNoCull(MUSCLE)),mp,lit); // two-sided
    solid(ropes,buf.getBuffer(RenderType.entitySolid(SINEW)),mp,lit);
    solid(lids,buf.getBuffer(RenderType.entitySolid(EYE)),mp,lit);
    solid(eyes,buf.getBuffer(RenderType.entitySolid(EYE)),mp,lit);
    // emissives
    if(!light.isEmpty()) glow(light,buf.getBuffer(Glow.type(SAC_GLOW)),mp,pack);
    if(!flash.isEmpty()) glow(flash,buf.getBuffer(Glow.type(SAC_VEINS)),mp,pack);
    // the iris at full brightness
    if(!iris.isEmpty()) solid(iris,buf.getBuffer(RenderType.eyes(EYE_GLOW)),mp,0xF000F0);
    // wet sheen on top
    float dull=(float)((1.0-0.5*p.hard)*(1.0-0.8*p.still)); // hardening and stilling dull the sheen
    VertexConsumer gv=buf.getBuffer(Glow.type(GLOW));
    sheen(sac,gv,mp,cx,cy,cz,.30f*dull,.45f*dull,24,pack);
    sheen(heart,gv,mp,cx,cy,cz,.30f*dull,.45f*dull,24,pack);
    sheen(vessels,gv,mp,cx,cy,cz,.24f*dull,.40f*dull,30,pack);
    sheen(strands,gv,mp,cx,cy,cz,.30f*dull,.40f*dull,20,pack);
    sheen(lids,gv,mp,cx,cy,cz,.15f*dull,.25f*dull,24,pack);
    // A high power of 70 gives a small, tight highlight.
    sheen(eyes,gv,mp,cx,cy,cz,0f,.95f*dull,70,pack);        // specular only
    Vec3 b0 = Vec3.atLowerCornerOf(e.centreBlock());
    WombFx.render(e,mp,buf,pt,b0.x-foot.x,b0.y-foot.y,b0.z-foot.z,lit);
    // while stilled, a translucent overlay fades in over the body
    if(p.still>0){
      // The overlay reaches alpha 0.75 when fully stilled.
      float a=(float)(p.still*0.75); VertexConsumer vc=buf.getBuffer(RenderType.entityTranslucent(STILLED));
      for(Quads r:new Quads[]{sac,muscle,crown,fat,strands,vessels,lids,ropes,heart,flaps}) pall(r,vc,mp,lit,a);
    }
    super.render(e,yaw,pt,ps,buf,packed);
  }

  static void solid(Quads q, VertexConsumer vc, PoseStack.Pose mp, int light) { solid(q,vc,mp,light,OverlayTexture.NO_OVERLAY); }

  static void solid(Quads q, VertexConsumer vc, PoseStack.Pose mp, int light, int overlay) {
    float[] d=q.d;
    // Each vertex takes 12 floats: x, y, z, u, v, r, g, b, a and normal x, y, z. The loop steps
    // over whole vertices, so q.n must be a multiple of 12.
    for(int i=0;i<q.n;i+=12) vc.addVertex(mp,d[i],d[i+1],d[i+2])
      .setColor(d[i+5],d[i+6],d[i+7],d[i+8]).setUv(d[i+3],d[i+4])
      .setOverlay(overlay).setLight(light).setNormal(mp,d[i+9],d[i+10],d[i+11]);
  }

  static void glow(Quads q, VertexConsumer vc, PoseStack.Pose mp, boolean pack) {
    float[] d=q.d; for(int i=0;i<q.n;i+=12)
      Glow.vertex(vc,mp,d[i],d[i+1],d[i+2], d[i+5],d[i+6],d[i+7],d[i+8], d[i+3],d[i+4],pack);
  }

  // rim and specular highlight from the fixed light direction, drawn as a
  // glow layer pushed slightly out along each normal
  static void sheen(Quads q, VertexConsumer vc, PoseStack.Pose mp, double cx,double cy,double cz,
                           float rimK, float specK, int pow, boolean pack) {
    // Skip the pass when neither term can add light. The eyes still pass with rimK 0.
    if(rimK<=0&&specK<=0) return;
    float[] d=q.d; double wl=Math.sqrt(WX*WX+WY*WY+WZ*WZ), lx=WX/wl,ly=WY/wl,lz=WZ/wl;
    for(int i=0;i<q.n;i+=12){ double nx=d[i+9],ny=d[i+10],nz=d[i+11];
      // The length is clamped so a vertex at the camera does not divide by zero.
      double vx=d[i]-cx,vy=d[i+1]-cy,vz=d[i+2]-cz, vl=Math.max(Math.sqrt(vx*vx+vy*vy+vz*vz),1e-6); vx/=vl;vy/=vl;vz/=vl;
      // f is 1 at grazing angles and 0 facing the camera. The half vector is the light direction
      // plus the direction toward the camera; v points away from the camera, hence l minus v.
      double f=1-Math.abs(nx*vx+ny*vy+nz*vz), hx=lx-vx,hy=ly-vy,hz=lz-vz, hl=Math.max(Math.sqrt(hx*hx+hy*hy+hz*hz),1e-6);
      double spec=Math.pow(Math.max(0,(nx*hx+ny*hy+nz*hz)/hl),pow);
      float k=(float)(rimK*f*f*f+specK*spec);
      // Each vertex is pushed 0.02 out along its normal so the sheen sits just above the body. The
      // warm tint keeps green at 0.86 and blue at 0.82 of red. UV 0.5, 0.5 samples one texel of
      // GLOW.
      Glow.vertex(vc,mp,(float)(d[i]+nx*0.02),(float)(d[i+1]+ny*0.02),(float)(d[i+2]+nz*0.02),
        k,k*0.86f,k*0.82f,1f,0.5f,0.5f, pack); } }

  // the stilled overlay: white at the given alpha over each quad
  static void pall(Quads q, VertexConsumer vc, PoseStack.Pose mp, int min, float alpha) {
    float[] d=q.d; for(int i=0;i<q.n;i+=12) vc.addVertex(mp,d[i],d[i+1],d[i+2])
      .setColor(1f,1f,1f,alpha).setUv(d[i+3],d[i+4])
      .setOverlay(OverlayTexture.NO_OVERLAY).setLight(min).setNormal(mp,d[i+9],d[i+10],d[i+11]);
  }

  @Override public ResourceLocation getTextureLocation(MotherEntity e) { return SAC; }
  /**
   * tex("sac") gives binding:textures/entity/mother/sac.png.
   */
  static ResourceLocation tex(String n){ return ResourceLocation.fromNamespaceAndPath("binding","textures/entity/mother/"+n+".png"); }
}
