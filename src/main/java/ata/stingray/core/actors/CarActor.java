/*
 * Static helpers that restyle a car Actor by writing shader parameters and textures onto its named
 * components. Paint goes through changeColor, which turns ARGB ints into hue, saturation and
 * brightness parameters plus a pearlescence flag and a second colour. Rims are looked up through
 * the tech tree and their texture is put on each wheel component the actor has. Decals and damage
 * switch a transparency uniform and bind an extra texture slot. applyCustomizations combines these
 * for saved, used or catalogue car records.
 */
package ata.stingray.core.actors;

import android.graphics.Color;
import android.util.Log;

import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.CarUsed;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.Rim;
import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.managers.TextureManager;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.Texture;

public class CarActor {

  /**
   * Component names searched when rims change; names the actor lacks are skipped, so models
   * without some of these wheels still work.
   */
  public static final String[] WHEEL_COMPONENTS = { "wheel_fl", "wheel_bl", "wheel_fr", "wheel_br" };
  public static final String[] BODY_COMPONENTS = { "body", "body_left", "body_right", "body_top" };

  /**
   * Scratch buffers shared by both changeColor overloads; because they are static, they are only
   * touched inside those synchronized methods, which hold the class lock.
   */
  private static float[] _hsv = new float[3];
  private static float[] _hsv2 = new float[3];

  /**
   * Solid paint: pearlescence is 0 and secondColor repeats the main colour, so the shader's second
   * colour never differs from the first.
   */
  public static synchronized void changeColor(Actor carActor, int carColor) {
    Color.colorToHSV(carColor, _hsv);
    // colorToHSV yields hue in degrees 0 to 360 and saturation and value in 0 to 1, so hue is
    // scaled to the same range; pure blue gives hue 240, sent as about 0.667, with saturation 1
    // and brightness 1.
    _hsv[0] /= 360.0f;
    carActor.modifyParameters("color", new UniformValue( _hsv[0] ) );
    carActor.modifyParameters("saturation", new UniformValue( _hsv[1] ) );
    carActor.modifyParameters("brightness", new UniformValue( _hsv[2] ) );
    carActor.modifyParameters("pearlescence", new UniformValue( 0.0f ) );
    carActor.modifyParameters("secondColor", new UniformValue( _hsv[0], _hsv[1], _hsv[2] ) );
  }

  /**
   * Pearlescent paint: both colours go through the same conversion, pearlescence is 1, and the
   * second colour's three HSV values become secondColor.
   */
  public static synchronized void changeColor(Actor carActor, int carColor, int secondColor) {
    Color.colorToHSV(carColor, _hsv);
    Color.colorToHSV(secondColor, _hsv2);
    _hsv[0] /= 360.0f;
    _hsv2[0] /= 360.0f;
    carActor.modifyParameters("color", new UniformValue( _hsv[0] ) );
    carActor.modifyParameters("saturation", new UniformValue( _hsv[1] ) );
    carActor.modifyParameters("brightness", new UniformValue( _hsv[2] ) );
    carActor.modifyParameters("pearlescence", new UniformValue( 1.0f ) );
    carActor.modifyParameters("secondColor", new UniformValue( _hsv2[0], _hsv2[1], _hsv2[2] ) );
  }

  /**
   * Resolves the rim id through the tech tree and loads its texture via the shared TextureManager;
   * an unknown id does nothing, and a failed load is logged and leaves the current rims in place.
   */
  public static void changeRims(Actor carActor, int rimId, StingrayTechTree stingrayTechTree) {
    Rim rim = stingrayTechTree.getRim(rimId);
    if (rim != null) {
      String rimFilename = rim.textureFile;
      try {
        Texture rimTexture = TextureManager.getInstance().loadTexture(rimFilename);
        changeRims(carActor, rimTexture);
      } catch (AssetLoadException e) {
        Log.wtf("CarActor", "Unable to load wheel texture: " + rimFilename);
      }
    }
  }

  /**
   * Puts one texture on each wheel component found; the null check lets actors missing some of
   * these components pass without error.
   */
  public static void changeRims(Actor carActor, Texture rimTexture) {
    for(int i = 0; i < WHEEL_COMPONENTS.length; i++) {
      if( carActor.getComponent( WHEEL_COMPONENTS[i] ) != null ) {
        carActor.getComponent( WHEEL_COMPONENTS[i] ).setTexture(rimTexture);
      }
    }
  }

  /**
   * These shortcuts map a side to its body component name; the int overloads go through
   * changeDecal by id, the Texture overloads through changeDecal by texture.
   */
  public static void changeDecalTop(Actor carActor, int decalId) {
    changeDecal(carActor, "body_top", decalId);
  }

  public static void changeDecalLeft(Actor carActor, int decalId) {
    changeDecal(carActor, "body_left", decalId);
  }

  public static void changeDecalRight(Actor carActor, int decalId) {
    changeDecal(carActor, "body_right", decalId);
  }

  public static void changeDecalTop(Actor carActor, Texture decal) {
    changeDecal(carActor, "body_top", decal);
  }

  public static void changeDecalLeft(Actor carActor, Texture decal) {
    changeDecal(carActor, "body_left", decal);
  }

  public static void changeDecalRight(Actor carActor, Texture decal) {
    changeDecal(carActor, "body_right", decal);
  }

  public static void changeDecal(Actor carActor, String componentName, int decalId) {
    Texture texture = null;
    changeDecal(carActor, componentName, texture);
  }

  /**
   * A null decal sets uDecalTransparency to 0 and leaves whatever is in texture slot 1 bound;
   * otherwise transparency becomes 1 and the decal goes into slot 1. A missing component is
   * ignored.
   */
  public static void changeDecal(Actor carActor, String componentName, Texture decal) {
    if( carActor.getComponent( componentName ) != null ) {
      if(decal == null) {
        carActor.getComponent( componentName ).setUniform("uDecalTransparency", new UniformValue( 0.0f ));
      } else {
        carActor.getComponent( componentName ).setUniform("uDecalTransparency", new UniformValue( 1.0f ));
        carActor.getComponent( componentName ).setAdditionalTexture(1, decal);
      }
    }
  }

  /**
   * Same pattern as changeDecal but with uDamageTransparency and texture slot 2, so a decal and
   * damage can be set on one component at the same time.
   */
  public static void setCarDamage( Actor carActor, String componentName, Texture damageTexture) {
    if( carActor.getComponent( componentName ) != null ) {
      if( damageTexture == null) {
        carActor.getComponent( componentName ).setUniform("uDamageTransparency", new UniformValue( 0.0f ));
      } else {
        carActor.getComponent( componentName ).setUniform("uDamageTransparency", new UniformValue( 1.0f ));
        carActor.getComponent( componentName ).setAdditionalTexture( 2, damageTexture );
      }
    }
  }

  /**
   * Pearlescent records use both colours, others the solid variant; rims are then resolved through
   * the tech tree.
   */
  public static void applyCustomizations( Actor carActor, Car carCustomization, StingrayTechTree stingrayTechTree ) {
    if( carCustomization.pearlescent ) {
      changeColor(carActor, carCustomization.color, carCustomization.secondColor);
    } else {
      changeColor( carActor, carCustomization.color);
    }
    changeRims(carActor, carCustomization.rim, stingrayTechTree);
  }
  /**
   * Same steps as the saved-car overload, applied to a used-car record.
   */
  public static void applyCustomizations( Actor carActor, CarUsed carUsedCustomization, StingrayTechTree stingrayTechTree ) {
    if( carUsedCustomization.pearlescent ) {
      changeColor(carActor, carUsedCustomization.color, carUsedCustomization.secondColor);
    } else {
      changeColor( carActor, carUsedCustomization.color);
    }
    changeRims(carActor, carUsedCustomization.rim, stingrayTechTree);
  }

  /**
   * Catalogue entries only set solid paint; rims are left unchanged.
   */
  public static void applyCustomizations( Actor carActor, CarType carTypeCustomization, StingrayTechTree stingrayTechTree ) {
    changeColor( carActor, carTypeCustomization.color);
  }
}
