/*
 * Describes a transition as an effect code, an easing code and a target string, and parses
 * attribute text into those codes without regard to case. Both parsers return their INVALID_
 * value, -1, for null or unrecognised text. A new instance starts with both codes invalid and no
 * target until the setters fill them in.
 */
package com.alvavex.svenbenny.mibkit.model;

public class Transition {
  public static final int EFFECT_PUSH = 0;
  public static final int EFFECT_FADE = 1;
  public static final int INVALID_EFFECT = -1;
  public static final int EASING_LINEAR = 0;
  public static final int EASING_EASE_IN = 1;
  public static final int EASING_EASE_OUT = 2;
  public static final int EASING_EASE_INOUT = 3;
  public static final int INVALID_EASING = -1;
  public static final int EASE_DURATION = 350;

  private int mEffect = INVALID_EFFECT;
  private int mEasing = INVALID_EASING;
  private String mTarget = null;

  /**
   * Only two words are recognised: "Push" gives EFFECT_PUSH, while "slide" gives INVALID_EFFECT.
   */
  public static int getEffectFromString(String effectAttr) {
    int effect = INVALID_EFFECT;
    if (effectAttr == null) {
      return effect;
    }
    if (effectAttr.equalsIgnoreCase("push")) {
      effect = EFFECT_PUSH;
    } else if (effectAttr.equalsIgnoreCase("fade")) {
      effect = EFFECT_FADE;
    }
    return effect;
  }

  public static int getEasingFromString(String easingAttr) {
    int easing = INVALID_EASING;
    if (easingAttr == null) {
      return easing;
    }
    // Only the exact hyphenated forms match, so "ease-in-out" or "easeIn" give INVALID_EASING.
    if (easingAttr.equalsIgnoreCase("linear")) {
      easing = EASING_LINEAR;
    } else if (easingAttr.equalsIgnoreCase("ease-in")) {
      easing = EASING_EASE_IN;
    } else if (easingAttr.equalsIgnoreCase("ease-out")) {
      easing = EASING_EASE_OUT;
    } else if (easingAttr.equalsIgnoreCase("ease-inout")) {
      easing = EASING_EASE_INOUT;
    }
    return easing;
  }

  public int getEffect() {
    return mEffect;
  }

  public void setEffect(int effect) {
    mEffect = effect;
  }

  public int getEasing() {
    return mEasing;
  }

  public void setEasing(int easing) {
    mEasing = easing;
  }

  public String getTarget() {
    return mTarget;
  }

  public void setTarget(String target) {
    mTarget = target;
  }
}
