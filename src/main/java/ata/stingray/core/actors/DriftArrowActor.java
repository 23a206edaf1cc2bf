/*
 * Instanced arrow whose colour flashes to white and then eases into a new colour. changeColor
 * starts a transition by making animationFrame positive, and update advances it by dt: for the
 * first FLASH_TIME units it blends lastColor toward FLASH_COLOR, then over SETTLE_TIME from white
 * to nextColor, then snaps to nextColor and stops. Every update writes currentColor into the
 * instance's colour parameter.
 */
package ata.stingray.core.actors;

import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.InstancedActor;

public class DriftArrowActor extends InstancedActor {
  public static final String COLOR_PARAMETER_NAME = "color";
  public static final float FLASH_TIME = 100;
  public static final float SETTLE_TIME = 300;
  public static final float[] FLASH_COLOR = {1, 1, 1};
  public static final float[] DEFAULT_COLOR = {0.2f, 0.2f, 0.2f};

  /**
   * Elapsed transition time; 0 means idle, any positive value means a transition is running.
   */
  protected float animationFrame = 0;

  protected float[] nextColor = new float[] {0,0,0};
  protected float[] lastColor = new float[] {0,0,0};
  protected float[] currentColor = new float[] {0,0,0};

  public DriftArrowActor(Actor baseActor) {
    super(baseActor);

    for (int i = 0; i < 3; ++i) {
      lastColor[i] = DEFAULT_COLOR[i];
      nextColor[i] = DEFAULT_COLOR[i];
      currentColor[i] = DEFAULT_COLOR[i];
    }
  }

  /**
   * Jumps straight to a colour with no flash and cancels any running transition.
   */
  public void setColor(float[] color) {
    animationFrame = 0;
    for (int i = 0; i < 3; ++i) {
      nextColor[i] = color[i];
      lastColor[i] = color[i];
      currentColor[i] = color[i];
    }
  }

  public void changeColor(float r, float g, float b) {
    // Starting at 1 rather than 0 is what makes update's greater-than-zero test see the transition
    // as running.
    animationFrame = 1;
    nextColor[0] = r;
    nextColor[1] = g;
    nextColor[2] = b;

    // Blending starts from the colour currently shown, so a change during a transition continues
    // from whatever mix is on screen.
    for (int i = 0; i < 3; ++i) {
      lastColor[i] = currentColor[i];
    }
  }

  public void update(float dt) {
    super.update(dt);

    if (animationFrame > 0) {
      animationFrame += dt;

      if (animationFrame > (FLASH_TIME + SETTLE_TIME)) {
        animationFrame = 0;
        for (int i = 0; i < 3; ++i) {
          currentColor[i] = nextColor[i];
          lastColor[i] = nextColor[i];
        }
      } else if (animationFrame > FLASH_TIME) {
        // At animationFrame 250, lerp is (250 - 100) / 300 = 0.5, an even mix of white and the
        // target colour.
        float lerp = (animationFrame - FLASH_TIME) / SETTLE_TIME;
        for (int i = 0; i < 3; ++i) {
          currentColor[i] = nextColor[i] * lerp + FLASH_COLOR[i] * (1 - lerp);
        }
      } else {
        float lerp = animationFrame / FLASH_TIME;
        for (int i = 0; i < 3; ++i) {
          currentColor[i] = FLASH_COLOR[i] * lerp + lastColor[i] * (1 - lerp);
        }
      }
    }

    // Sent on every update, idle or not, via UniformValue.tempInstance.
    super.modifyParameters(COLOR_PARAMETER_NAME, UniformValue.tempInstance(currentColor[0], currentColor[1], currentColor[2]));
  }
}
