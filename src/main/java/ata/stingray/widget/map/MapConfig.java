package ata.stingray.widget.map;

/**
 * Map setup read by MapCamera. 3D positions are x, height, map y.
 */
public class MapConfig {

  public String name; //"noeste_district" 
  public String prefix; //"noeste_district"
  public String location; //"textures/locations/"

  public String background;

  public int tileNumX;
  public int tileNumY;

  /**
   * The first and third entries fade to zero at maximum distance. The second is multiplied by
   * zoom.
   */
  public float[] cameraEyeOffset = { 0, 0.32f, 0.48f }; //in map coordinates, relative to center
  /**
   * Needs exactly three entries, or MapCamera keeps its previous center.
   */
  public float[] cameraCenterPosition = { 2.5f, 0.0f, 1.5f }; //in map coordinates
  /**
   * Maximum must exceed minimum. getZoomPercentage divides by their difference.
   */
  public float cameraDistanceMinimum = 1.0f; //closest distance, in bottomBackground coord
  public float cameraDistanceMaximum = 3.0f; //furthest distance, in bottomBackground coord

  //TODO: constrain^^
  public float cameraThresholdTop = 0.3f; //in map coordinates
  /**
   * Bottom and right are measured inward from tileNumY and tileNumX. Top and left are absolute.
   */
  public float cameraThresholdBottom = 0.8f; //in map coordinates
  public float cameraThresholdLeft = 0.5f; //in map coordinates
  public float cameraThresholdRight = 0.5f; //in map coordinates

  //bottomBackground fade stuff
  public float horizonStart = 0.74f; //percentage of buffer height from 0
  public float horizonBlend = 0.02f;
  public float horizonFadeStart = 0.3f; //interpolated colour value

  public int turfScaleMidpointDP = 500; //in density independent pixels 
  public float turfScaleMinimum = 0.30f; //minimum scale factor
  public float turfScaleFactor = 1.5f; //how fast does the maximum/minimum scale each side

  public DistrictConfig[] districts;

  /**
   * Non-static inner class: every instance needs an enclosing MapConfig.
   */
  public class DistrictConfig {
    
    public String name; //"noeste_stoneclench" 
    public String prefix; //"noeste_stoneclench"
    public String location; //"textures/locations/"
    
    public int tileNumX;
    public int tileNumY;
    public float[] position;
    public float[] cameraCenterPosition; //in map coordinates
    /**
     * Indexed by TurfState.positionId. Entries may be null and are then skipped.
     */
    public float[][] turfPositions;
    
    public boolean pvp;
    
    public float[] labelPosition; //in map coordinates for text position

  }

}
