package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Sample;
import gov.pelvovio.wr.sxptools.transform.SEATransformation;
import gov.pelvovio.wr.sxptools.transform.SEAVertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains geospatial methods used to transform sample coordinates.
 */
class CoordinateTransformer {

  /**
   * Sample coordinates move through a chain of frames: position (file) to geographic (origin at
   * MRU) to body to transducer.
   */
  private final SEAVertex crpToMru;

  // lever arms
  private final SEAVertex crpToPortTxer;
  private final SEAVertex crpToStbdTxer;

  private final SEAVertex mruToPortTxer;
  private final SEAVertex mruToStbdTxer;

  /**
   * Constructor.
   *
   * @param crpToMru
   * @param crpToPortTxer
   * @param crpToStbdTxer
   */
  CoordinateTransformer(final SEAVertex crpToMru, final SEAVertex crpToPortTxer, final SEAVertex crpToStbdTxer) {
    this.crpToMru      = crpToMru;
    this.crpToPortTxer = crpToPortTxer;
    this.crpToStbdTxer = crpToStbdTxer;

    // Lever arms from the MRU are derived once as CRP-to-transducer minus CRP-to-MRU, so all three
    // inputs must share one frame. Example: MRU (1,0,2), port (3,-1,2) gives (2,-1,0).
    this.mruToPortTxer = calcOffsetBetween(crpToMru, crpToPortTxer);
    this.mruToStbdTxer = calcOffsetBetween(crpToMru, crpToStbdTxer);
  }

  /**
   * Take a ping and transform all sample coordinates from the
   * sonar file reference frame to a geographic reference frame.
   *
   * @param ping
   * @return
   */
  public Ping transformSamples(final Ping ping) {
    List<Sample> newSamples = new ArrayList<Sample>(ping.noSampsFile());

    for (Sample sample : ping.samples()) {
      // The MRU position depends on each sample's height, so it is recomputed per sample rather
      // than once per ping.
      SEAVertex mruPosition = getMruPosition(ping, sample.height());

      SEAVertex pointPosition = sample.positionAxis();      // Coordinates from SD file

      // Order matters: the body frame is derived from the geographic point, the transducer frame
      // from the body point, and depth from the geographic point.
      SEAVertex pointGeographic = positionToGeographic(pointPosition, mruPosition);
      SEAVertex pointBody = geographicToBody(pointGeographic, sample, ping);
      SEAVertex pointTxer = bodyToTransducer(pointBody, ping);
      double depth = sampleDepth(pointGeographic, ping);

      try {
        Sample.Builder builder = new Sample.Builder(sample);
        builder.depth(depth);
        builder.geographicAxis(pointGeographic);
        builder.bodyAxis(pointBody);
        builder.txerAxis(pointTxer);
        newSamples.add(builder.build());
      } catch(IllegalArgumentException e) {
        newSamples.add(sample.newRejectedSample());
      }
    }
    return ping.newWithSamples(newSamples);
  }

  /**
   * Geographic coordinate frame.
   * Origin at MRU, translation without rotation from position frame.
   *
   * @param pointPosition: Coordinates from SD file.
   * @param mruPosition: MRU position
   * @return
   */
  private SEAVertex positionToGeographic(final SEAVertex pointPosition, final SEAVertex mruPosition) {
    SEAVertex pointMRU = new SEAVertex(pointPosition);
    SEATransformation t = new SEATransformation();
    // Translating by the negated MRU position moves the origin to the MRU, with no rotation.
    t.translate(-mruPosition.x(),
                -mruPosition.y(),
                -mruPosition.z());
    t.transform(pointMRU);
    return pointMRU;
  }

  /**
   * Return the sample depth (below transducer)
   * @param pointGeographic
   * @param ping
   * @return
   */
  private double sampleDepth(final SEAVertex pointGeographic, final Ping ping) {

    SEAVertex mruToTxer = getTxerOffsets(ping.txNo());

    // Uses the unrotated body-frame lever arm z. Example: z 12.0, lever arm z 1.5, water-depth
    // offset 0.5 gives 11.0.
    return pointGeographic.z() - mruToTxer.z() + ping.txOffsetWaterdepth();
  }

  /**
   * Rotate a geographic point by the negated sample heading.
   * @return the point in the vessel coordinate frame.
   */
  private SEAVertex geographicToVessel(final SEAVertex pointGeographic, final Sample sample) {
    SEAVertex pointVessel = new SEAVertex(pointGeographic);

    SEATransformation t = new SEATransformation();
    t.rotateHeading(-sample.heading());
    t.transform(pointVessel);

    return pointVessel;
  }

  /**
   * Rotate a point by the negated sample heading, pitch and roll.
   *
   * @param sample
   * @param ping
   * @return the point in the body coordinate frame.
   */
  private SEAVertex geographicToBody(final SEAVertex pointGeographic,
                                     final Sample sample,
                                     final Ping ping) {
    SEAVertex pointBody = new SEAVertex(pointGeographic);

    SEATransformation t = new SEATransformation();
    // Uses the sample's own attitude, not the ping's, with each angle negated to undo the rotation
    // into geographic space.
    t.rotateHeading(-sample.heading());
    t.rotatePitch(-sample.pitch());
    t.rotateRoll(-sample.roll());
    t.transform(pointBody);

    return pointBody;
  }

  /**
   * To Transducer coordinate frame.
   *
   * @param ping
   * @return
   */
  private SEAVertex bodyToTransducer(final SEAVertex pointBody, final Ping ping) {
    SEAVertex pointTxer = new SEAVertex(pointBody);

    SEATransformation t = new SEATransformation();
    SEAVertex mruToTxer = getTxerOffsets(ping.txNo());
    // Subtracting the lever arm for the transducer selected by txNo moves the origin to it; its
    // mounting angles follow, negated.
    t.translate(-mruToTxer.x(), -mruToTxer.y(), -mruToTxer.z());
    t.rotateHeading(-ping.txOffsetAzimuth());
    t.rotatePitch(-ping.txOffsetElevation());
    t.rotateRoll(-ping.txOffsetSkew());
    t.transform(pointTxer);

    return pointTxer;
  }

  /**
   * Return an offset vertex between two points.
   *
   * @param from
   * @param to
   * @return offset in same coordinate frame.
   */
  private SEAVertex calcOffsetBetween(final SEAVertex from, final SEAVertex to) {
    // Vector from 'from' to 'to', computed as to minus from in each axis.
    return new SEAVertex(to.x() - from.x(),
                         to.y() - from.y(),
                         to.z() - from.z());
  }

  /**
   * Return the coordinate position of the mru in this coordinate system.
   * @param ping
   * @param txHeight The physical height of the transducer face at the beginning of the pulse.
   * @return Geographic coordinates of the MRU
   */
  private SEAVertex getMruPosition(final Ping ping, final double txHeight) {

    SEAVertex mruToTxerGeo = getTxerOffsetsGeographic(ping);

    // Vertical component is transducer height less tide; for example, height 3.0 and tide 1.0 give
    // 2.0 before the lever arm is removed.
    SEAVertex mruPositionGeo = new SEAVertex(ping.txPosnN(),
                                             ping.txPosnE(),
                                             txHeight - ping.tide());

    SEATransformation t = new SEATransformation();
    // Subtracting the geographic lever arm steps back from the transducer to the MRU.
    t.translate(-mruToTxerGeo.x(),
                -mruToTxerGeo.y(),
                -mruToTxerGeo.z());
    t.transform(mruPositionGeo);
    return mruPositionGeo;
  }

  /**
   * Return the lever arms from the mru to the transducer, rotated into geographic space.
   * @param ping
   * @return the lever arms from the mru to the transducer.
   */
  private SEAVertex getTxerOffsetsGeographic(final Ping ping) {

    // lever arms in body space
    SEAVertex txerOffsets = getTxerOffsets(ping.txNo());

    // rotate into geographic space
    SEATransformation t = new SEATransformation();
    // Forward rotation with the ping attitude, the opposite sign to geographicToBody.
    t.rotateHeading(ping.heading());
    t.rotatePitch(ping.pitch());
    t.rotateRoll(ping.roll());
    // Works in place on the vertex from getTxerOffsets, which constructs a new one on every call.
    t.transform(txerOffsets);

    return txerOffsets;
  }

  /**
   * Retrieve the lever arms from the MRU reference point
   * to the sonar transducers.
   *
   * @param txNo
   * @return a Vertex representing the vector from the MRU
   * to the indicated transducer location.  Transducer number 1 is
   * port; any other number yields the starboard offset.
   */
  private SEAVertex getTxerOffsets(final int txNo) {
    SEAVertex txerOffsets;
    // Only TXNO_PORT selects port; 0, 2 or any other number selects starboard.
    if(txNo == Ping.TXNO_PORT) {
      txerOffsets = new SEAVertex(mruToPortTxer);
    } else {
      txerOffsets = new SEAVertex(mruToStbdTxer);
    }
    return txerOffsets;
  }

}
