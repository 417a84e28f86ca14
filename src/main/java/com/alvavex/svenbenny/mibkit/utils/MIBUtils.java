package com.alvavex.svenbenny.mibkit.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class which contains helper methods.
 */
public class MIBUtils {

    /**
     * Regex which matches all images which are determined for a device with
     * high density like iPad Retina.
     * <p>
     * The regex also identifies for which Apple device the highres image should
     * be used including the width and height.
     * </p>
     */
    static Pattern sAppleDevice = Pattern
            .compile("^(iPhone|iPad)+(?:Retina)?_(\\d+)x(\\d+).+$");

    /**
     * Regex which matches all images types which can be displayed.
     * <p>
     * the needed string parts for {@link Matcher#replaceFirst(String)}
     * would be: $1 - everything until the ending like '.jpg', $2 -
     * file ending like '.jpg'
     * </p>
     */
    static Pattern sImageUri = Pattern.compile("^(.+)(\\.(?:jpg|jpeg|png|pdf))+$");

    /**
     * Parses a RGB color which is separated by a , like 128,162,220
     *
     * @param color The color string which will be parsed
     * @return The {@link Color} with the defined red, green and blue
     */
    public static int parseRGBColor(String color) {
        // Null or empty input yields Color.TRANSPARENT, which is 0, not black.
        if (color == null || color.isEmpty()) {
            return Color.TRANSPARENT;
        }

        // Needs at least three comma-separated integers without spaces. Fewer parts throw
        // ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException. Extra parts
        // are ignored. Example: '128,162,220' gives 0xFF80A2DC.
        String values[] = color.split(",");
        final int r = Integer.valueOf(values[0]);
        final int g = Integer.valueOf(values[1]);
        final int b = Integer.valueOf(values[2]);
        return Color.rgb(r, g, b);
    }

    /**
     * Parses a alpha value which must be a number between 0 and 1
     *
     * @param alpha The alpha value to parse
     * @return The value between 0 and 255 determined which represents the alpha
     * amount for a {@link Color}
     */
    public static int parseAlpha(String alpha) {
        // default color is 255 which represents max alpha value
        if (alpha == null || alpha.isEmpty()) {
            return 255;
        }

        float f;
        try {
            f = Float.valueOf(alpha);
        } catch (NumberFormatException e) {
            // if correct alpha cannot be parsed return value 255
            return 255;
        }
        // The mask keeps the result in 0..255. Example: '0.5' gives 127 (0x7F), and '1' gives 255.
        return ((int) (f * 255)) & 0xFF;
    }

    /**
     * Parses a alpha/RGB value which must be a number between 0 and 1 and a
     * RGB color which is separated by a , like 128,162,220
     *
     * @param alpha The alpha value to parse
     * @param color The color string which will be parsed
     * @return The {@link Color} with the defined alpha, red, green and blue
     */
    public static int parseARGBColor(String alpha, String color) {
        // The mask keeps the RGB bits and replaces the 0xFF alpha set by parseRGBColor. Example:
        // alpha '0.5' with '128,162,220' gives 0x7FFFFFFF & 0xFF80A2DC = 0x7F80A2DC. A null or
        // empty color gives 0 whatever the alpha.
        return (parseAlpha(alpha) << 24 | 0x00FFFFFF) & parseRGBColor(color);
    }

    /**
     * Returns the first sub {@link View} instance of {@link ViewGroup} hit by
     * motion event or <code>null</code> if nothing is hit
     *
     * @param parentView The parent view from which the calculation should start
     * @param event      The {@link MotionEvent} which was hit
     * @param mode       The mode how to check the motion events. 0 is standard and
     *                   1 is the flexible mode which increases the hotzone to work with
     *                   big fat fingers
     * @return Return the child view which was hit by the motion event or
     * <code>null</code> if nothing is hit
     */
    public static <T extends View> T checkTouchArea(ViewGroup parentView, MotionEvent event,
                                      Class<T> clazz, int mode) {
        // An invisible or gone parent hides all its children from touches.
        if (parentView == null || parentView.getVisibility() != View.VISIBLE) {
            return null;
        }

        // Attention: opposite from on draw method the checking of touch areas
        // must be done from front to back
        for (int i = parentView.getChildCount() - 1; i >= 0; i--) {
            View child = parentView.getChildAt(i);

            // children with visbility GONE or INVISIBLE don't react on touches
            if (child == null || child.getVisibility() == View.GONE
                    || child.getVisibility() == View.INVISIBLE) {
                continue;
            }

            // A child of clazz is hit-tested but never searched further. Any other ViewGroup is
            // searched recursively, front to back.
            if (clazz.isInstance(child)) {
                // Get the global rect of the View
                int[] loc = new int[2];
                // Screen coordinates are compared with the raw event coordinates, so nesting and
                // scrolling of the parents don't matter.
                child.getLocationOnScreen(loc);

                int left = loc[0];
                int top = loc[1];

                final float rawX = event.getRawX();
                final float rawY = event.getRawY();

                int right = loc[0] + child.getWidth();
                int bottom = loc[1] + child.getHeight();

                // if mode is 1 then extend the rect so that it reaches the
                // touch point for better touch detection
                if (mode == 1) {
                    // Each edge that doesn't already enclose the touch is moved to it, with right
                    // and bottom placed 5px past it. In mode 1 the rect therefore always contains
                    // the touch point, and the front-most visible child of clazz is returned.
                    left = left < 0 || !(left <= rawX) ? (int) rawX : left;
                    top = top < 0 || !(top <= rawY) ? (int) rawY : top;
                    right = right < 0 || !(right > rawX) ? (int) rawX + 5 : right;
                    bottom = bottom < 0 || !(bottom > rawY) ? (int) rawY + 5 : bottom;
                }

                Rect r = new Rect(left, top, right, bottom);

                if (r.contains((int) rawX, (int) rawY)) {
                    return clazz.cast(child);
                }
            } else if (ViewGroup.class.isInstance(child)) {
                // Nested groups are always checked in mode 0.
                T returnView = checkTouchArea((ViewGroup) child, event, clazz, 0);
                if (returnView != null) {
                    return returnView;
                }
            }
        }

        return null;
    }

    /**
     * This method checks if the pixel of the {@link ImageView} has a alpha
     * value greater then 0 (so not transparent) too.
     *
     * @param child The {@link ImageView} to check
     * @param event THe touch {@link MotionEvent}
     * @return
     */
    public static boolean touchOnOpaque(ImageView child, MotionEvent event) {
        // Drawables other than BitmapDrawable, and bitmaps without alpha, always count as opaque.
        Drawable drawable = child.getDrawable();

        if (BitmapDrawable.class.isInstance(drawable)) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            if (bitmap != null && bitmap.hasAlpha()) {
                // checking the alpha channel of the touched pixel
                int[] loc = new int[2];
                child.getLocationOnScreen(loc);

                // One factor taken from the widths is used for both axes, which assumes the bitmap
                // is scaled uniformly. Example: a 200px wide view with a 100px bitmap gives 2, so
                // a touch 50px from the view's left edge hits pixel column 25.
                float scaleFactor = (float) child.getWidth() / (float) bitmap.getWidth();

                // Transform the coordinates from the global screen to the Bitmap
                float subX = event.getRawX() - loc[0];
                float subY = event.getRawY() - loc[1];

                // Calculating for which pixel of the bitmap the touch was down!
                int x = Math.round(subX / scaleFactor);
                int y = Math.round(subY / scaleFactor);

                // Prevent array out of bounds in case of the Scrollview
                x = Math.min(bitmap.getWidth() - 1, Math.max(0, x));
                y = Math.min(bitmap.getHeight() - 1, Math.max(0, y));

                // pixel value where the click was recorded
                int pixel = bitmap.getPixel(x, y);
                // alpha value of the recorded pixel
                int alpha = Color.alpha(pixel);

                if (alpha == 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns the hot zone which represents the left, right, top and bottom
     * zone like: <br>
     * <br>
     * D: 0000000000000000000000000000<br>
     * D: 0000000000000000000000000000<br>
     * D: 0000000000111111144222222222<br>
     * D: 0000000000111111144222222222<br>
     * D: 0000000000111111144222222222<br>
     * D: 0000000000000000000000000000<br>
     * D: 0000000000000000000000000000<br>
     *
     * @param event         The {@link MotionEvent} which was triggered.
     * @param metrics       The {@link DisplayMetrics} of the current device.
     * @param hotZoneWidth  The pixel width value which defines the hot zone on each
     *                      side
     * @param centralSource The central issue which is displayed
     * @return
     */
    public static int getHotZone(MotionEvent event, DisplayMetrics metrics,
                                 float hotZoneWidth, IssueBorder centralSource, boolean isPagingModeEnabled, String backgroundColor) {
        // Return codes are 1 for the left edge, 4 for the right edge, 2 for the top edge and 0
        // otherwise. hotZoneWidth is in dp, so 40dp at density 2.0 becomes 80px.
        final float real = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                hotZoneWidth, metrics);

        // get bigger value of issue size
        int biggerSize = Math.max(centralSource.mIssueWidth,
                centralSource.mIssueHeight);

        int borderWidth = Math.max(centralSource.mBorderWidth, centralSource.mBorderHeight);

        // shorter side of the device depends on orientation. In landscape
        // orientation, screen width is larger than height. In portrait
        // orientation, screen height is larger than width
        int shorterSide = centralSource.mIssueWidth;
        // In landscape the issue height is the extent tested against the right zone.
        if (metrics.widthPixels > metrics.heightPixels) {
            shorterSide = centralSource.mIssueHeight;
        }

        float x = event.getX();
        float y = event.getY();

        // border is added as padding when default issue size is smaller than
        // device, so it needs to be subtracted when checking hot zones
        if (shorterSide < biggerSize && !isPagingModeEnabled) {
            x -= borderWidth;
        }

        // backgroundColor must not be null when paging mode is enabled.
        if (isPagingModeEnabled && backgroundColor.equals("aLayer")) {
            x -= borderWidth;
        }

        // Left and right are tested before top, so a top corner reports 1 or 4. There is no bottom
        // zone.
        if (x < real) {
            return 1;
        } else if (x > shorterSide - real) {
            return 4;
        } else if (y < real) {
            return 2;
        }

        return 0;
    }

    /**
     * Removes a directory recursively
     *
     * @param dir
     * @return true if everything was deleted
     */
    public static boolean deleteDir(File dir) {
        // Plain files skip the loop and are deleted directly.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                // Stops at the first failure, leaving the remaining entries and the directory in
                // place.
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        LogUtils.d("DeleteDir", "DeleteDir: " + dir.toString());
        return dir.delete();
    }

    /**
     * Closes the given {@link Closeable} and ignores any {@link IOException}
     *
     * @param c
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void close(Closeable c) {
        // A null argument is ignored, so callers need no check.
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * If the enum is set a 1 will be written in the {@link Parcel}
     * and then the {@link Enum#name()} of it. If the enum is not set
     * a 0 will be written.
     *
     * @param enumeration
     * @param dest
     */
    public static void checkAndWriteEnum(Enum<?> enumeration, Parcel dest) {
        // The reader must read the byte first and read the name only when the byte is 1, then map
        // it back with Enum.valueOf.
        if (enumeration != null) {
            dest.writeByte((byte) 1);
            dest.writeString(enumeration.name());
        } else {
            dest.writeByte((byte) 0);
        }
    }

    /**
     * Returns the "@2x" depending if a device must use retina images or not.
     * 
     * @return The image size string
     */
    public static String getAtX(String sizes, String mBuildRelease) {
        if (sizes == null) {
            return null;
        }

        String atX = null;

        // Expects names like 'iPad_2048x1536_portrait'. At least one character must follow the
        // dimensions, and 'iPadRetina_' matches as well.
        Matcher m = sAppleDevice.matcher(sizes);

        if (m.matches()) {
            final boolean isIphone = m.group(1).equals("iPhone");
            final int width = Integer.valueOf(m.group(2));
            final int height = Integer.valueOf(m.group(3));

            // Mapping: iPad 1024x768 gives null and iPad 2048x1536 gives '@2x'. iPhone 2208x1242
            // gives '@3x'. iPhone 960x640 or 1136x640 on release 5.1 or lower gives null. Any
            // other iPhone gives '@2x', and any other iPad gives null. mBuildRelease is parsed
            // whenever the first three branches don't match and must be a plain double, so '5.1.1'
            // throws NumberFormatException.
            if (!isIphone && width == 1024 && height == 768) {
                // iPad without Retina
                atX = null;
            } else if (!isIphone && width == 2048 && height == 1536) {
                // iPad with Retina
                atX = "@2x";
            } else if (isIphone && width == 2208 && height == 1242) {
                // iPhone 6 Plus
                atX = "@3x";
            } else if (mBuildRelease != null
                    && Double.valueOf(mBuildRelease) <= 5.1
                    && isIphone
                    && (width == 960 || width == 1136)
                    && height == 640) {
                // iPhone with release 5.1 or below
                atX = null;
            } else if (isIphone) {
                // iPhone 5s, 5C, 5, 4s, 4 (, 3g, 3GS) with Retina
                atX = "@2x";
            }
        }

        return atX;
    }

    /**
     * Helper function which corrects the image path depending on the sizes
     * string.
     *
     * @param path The image path which should be changed
     * @param size The size string
     * @return The changed path
     */
    public static String getCorrectImagePath(String path, String size) {
        if (size == null) {
            return path;
        }

        Matcher m = sImageUri.matcher(path);
        return m.replaceFirst("$1" + size + "$2");
    }

    /**
     * Method for checking current image path validity. Checks if thumbnail
     * file exist on device, if current thumbnail type is not present falls
     * back to image of lower quality type ( @3x->@2x-> ... -> no @)
     *
     * @param imageUrl
     * @param defaultAtX The image type to start with
     * @return valid thumbnail path
     */

    public static String thumbnailValidate(String imageUrl, int defaultAtX) {
        String validUrl = imageUrl;
        final String extensionRegexAtX = ".*[@x].*"; // to String matches()
        int atX = defaultAtX;

        while (!(new File(validUrl).exists())) { // if file not exist

            final String extension = validUrl.substring(validUrl
                    .lastIndexOf(".") + 1);

            // substring with jpeg have 4 characters
            final String trim = (extension.equals("jpeg")) ? validUrl
                    .substring(validUrl.length() - 8, validUrl.length()) : validUrl
                    .substring(validUrl.length() - 7, validUrl.length());

            if (trim.matches(extensionRegexAtX)) { // if match regex format
                int i = validUrl.lastIndexOf("."); // search last occurrence of "."
                // remove "@.." from filename
                validUrl = validUrl.replace(validUrl.substring(i - 3, i), "");
            }

            if (atX == 0) { // if there is no file (png, jpg, jpeg)
                validUrl = getCorrectImagePath(validUrl, null);
                return validUrl; // return validUrl without "@2x" or "@3x"
            }

            // changes images size type (@3x->@2x->...->No)
            validUrl = getCorrectImagePath(validUrl, "@" + atX + "x");
            atX--;
        }
        return validUrl;
    }

    public static boolean isKindle() {
        return (Build.MANUFACTURER.equals("Amazon") && Build.MODEL
                .equals("Kindle Fire")) || Build.MODEL.startsWith("KF");
    }

    public static boolean isVersionLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isTablet(Context context) {
        // 4 is Configuration.SCREENLAYOUT_SIZE_XLARGE. Large and xlarge screens count as tablets;
        // small and normal ones don't.
        final boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        final boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Method for safe appending parameters to any URL.
     * Calls with POST parameters are usually handled as GET request
     * to offline content when submit button is pressed (or JS function is allocated).
     * In this method we append parameters to URL in proper syntax (URL?arg1=Val1&arg2=Val2)
     * to prepare handy URL for offline content, which is now still URL but with GET
     * parameters after '?' character.
     *
     * @param url
     * @param postParameters
     * @return
     */
    public static String addPostEntriesToUrl(String url, Map<String, String> postParameters) {
        // postParameters must not be null. An empty map returns url unchanged, even when url is
        // null.
        if (postParameters.isEmpty()) {
            return url;
        }

        if (url == null) {
            return null;
        }

        // actual postfix to add
        String key, value;
        StringBuilder postfixToAdd = new StringBuilder();

        // tocken to append before postfix
        String prePostfixTocken = "?";
        // Examples with k=v: 'a.html' gives 'a.html?k=v', 'a.html?x=1' gives 'a.html?x=1&k=v', and
        // 'a.html?x=1&' gives 'a.html?x=1&k=v'.
        if (url.contains("?") && !url.endsWith("&")) {
            // if already contains get-like parameters & not ends with '&', add it also
            prePostfixTocken = "&";
        }

        // building expanded postfix
        for (Map.Entry<String, String> item : postParameters.entrySet()) {
            key = item.getKey();
            value = item.getValue();
            if (!prePostfixTocken.endsWith("&") && !prePostfixTocken.endsWith("?")) {
                // prevent cases, '?&'
                prePostfixTocken += "&";
            }
            // Keys and values are appended without URL encoding, so they must already be encoded.
            // A null value gives 'key='. Parameters follow the map's iteration order.
            postfixToAdd.append(prePostfixTocken).append(key).append("=").append(value != null ? value : "");
            prePostfixTocken = "&";
        }

        // returning url with expanded parameters
        return url + postfixToAdd.toString();
    }

    /**
     * Background color animation helper method. Animates view's background color.
     *
     * @param view      view animation should be applied to
     * @param color1    background color at the beginning of animation
     * @param color2    background color at the end of animation
     * @param duration  animation duration
     */
    public static void animateBetweenColors(final View view, int color1, int color2, final int duration) {
        // With a duration of 0 or less the end color is set at once and nothing animates.
        final ColorDrawable backgroundColor = new ColorDrawable(duration > 0 ? color1 : color2);
        ViewCompat.setBackground(view, backgroundColor);

        if (duration > 0) {
            // we need animation
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), color1, color2);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // The same ColorDrawable is recolored on every frame.
                    backgroundColor.setColor((Integer) animator.getAnimatedValue());
                    ViewCompat.setBackground(view, backgroundColor);
                }
            });
            // The duration is in milliseconds.
            colorAnimation.setDuration(duration);
            colorAnimation.start();
        }
    }
}
