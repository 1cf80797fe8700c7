/*
 * Wraps an Android Bitmap and offers factories that build it from streams, byte arrays, packaged
 * drawable resources, blank bitmaps or regions of another image, plus scaling, a faded mirror
 * effect and row pixel reads. Resource lookups rest on static state set by init: the context used
 * to resolve names and a suffix built from the screen size, so init must run before fromResource
 * or loadDrawable. Each resource name is tried first with that suffix and then without it. Each
 * instance holds one bitmap and creates at most one Graphics over it, on first request.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public final class BitmapImage {
  /**
   * Appended to resource names, such as "_480x960"; while init has not run it is empty, so both
   * lookups use the bare name.
   */
  private static String sizeSuffix = "";
  private static Context appContext = null;
  
  private Bitmap bitmap = null;
  private Graphics pixelAccessor = null;
  
  /**
   * Starts at -1; only reset changes it, to 0, and getState reports it.
   */
  private int state = -1;
  public boolean ready = false;

  private BitmapImage(int width, int height) {
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // Clears every pixel to fully transparent, which ARGB_8888 can hold because it keeps an alpha
    // channel.
    bitmap.eraseColor(0);
  }
  
  /**
   * The byte argument only selects this overload; RGB_565 stores no alpha, so every pixel is
   * opaque.
   */
  private BitmapImage(int width, int height, byte nouse) {
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
  }
  
  private BitmapImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }
  
  private BitmapImage(BitmapImage image) {
    // The copy is made mutable, so it can be drawn on even when the source bitmap is not.
    bitmap = image.bitmap.copy(image.bitmap.getConfig(), true);
  }
  
  public BitmapImage(InputStream input) {
    // decodeStream yields null rather than throwing for data it cannot decode, which load checks
    // for.
    bitmap = BitmapFactory.decodeStream(input);
  }
  
  private BitmapImage(String path) {
    // Reduces a path to its lowercased file name without folders or extension, e.g. "img/Hero.PNG"
    // becomes "hero", the form resource names are looked up in.
    path = path.toLowerCase();
    int leftSlash = path.lastIndexOf('/') + 1;
    int rightMark = path.lastIndexOf('.');
    if(rightMark == -1) {
      rightMark = path.length();
    }
    String pureName = path.substring(leftSlash, rightMark);
    // Tries the size-specific name first, e.g. "hero_480x960", and falls back to the plain name
    // when getIdentifier returns 0, meaning no such drawable exists.
    int identifier = appContext.getResources()
      .getIdentifier(pureName + sizeSuffix, "drawable", appContext.getPackageName());
    if(identifier == 0) {
      Log.e("MCM_Logger", "Image[Debug] create Image '" + pureName + sizeSuffix 
        + "' failed! create '" + pureName + "' instead");
      identifier = appContext.getResources()
        .getIdentifier(pureName, "drawable", appContext.getPackageName());
    } else {
      Log.d("MCM_Logger", "Image[Debug] create Image '" + pureName + sizeSuffix 
        + "' success!");
    }
    InputStream is = appContext.getResources().openRawResource(identifier);
    bitmap = BitmapFactory.decodeStream(is);
  }
  
  private BitmapImage(byte[] data, int length) {
    bitmap = BitmapFactory.decodeByteArray(data, 0, length);
  }
  
  public static BitmapImage createEmpty(int width, int height) {
    return new BitmapImage(width, height, (byte)0);
  }
  
  public static BitmapImage wrap(Bitmap bitmap) {
    return new BitmapImage(bitmap);
  }
  
  public static BitmapImage copy(BitmapImage mutableImage) {
    return new BitmapImage(mutableImage);
  }
  
  public static BitmapImage crop(BitmapImage image, int x, int y, int width, int height) {
    if(image == null) {
      throw new NullPointerException();
    }
    // Requires a region of positive size lying fully inside the source: on a 100x100 image, x=60
    // with width=50 fails because 110 > 100.
    if(x + width > image.bitmap.getWidth() || y + height > image.bitmap.getHeight()
      || width <= 0 || height <= 0 || x < 0 || y < 0) {
      throw new IllegalArgumentException("Area out of Image");
    }
    Matrix  m = new Matrix();
    /*horizontal flip*/
    float[] flipValues = new float[]{-1, 0, width, 0, 1,  0, 0, 0, 1};
    // With an untransformed matrix the result is exactly width by height pixels taken from the
    // source region.
    Bitmap bitmap = Bitmap.createBitmap(image.bitmap, x, y, width, height, m, false);
    return new BitmapImage(bitmap);
  }
  
  /**
   * process actual scale
   */
  public static BitmapImage scale(BitmapImage image, int x, int y, int width, 
    int height, int scWidth, int scHeight, boolean keepOffset) {
    // Returns the same instance, not a copy, when the request covers the whole image at its own
    // size.
    if(x == 0 && y == 0 && width == scWidth && height == scHeight 
      && width == image.bitmap.getWidth() && height == image.bitmap.getHeight())
      return image;
    BitmapImage newImage = null;
    Matrix m = new Matrix();
    float scx = (float)scWidth/width;
    float scy = (float)scHeight/height;
    // Keeping proportions uses the smaller factor on both axes so the result fits inside scWidth
    // by scHeight: a 100x50 region scaled to 200x200 gives factors 2 and 4, both become 2, and the
    // result is 200x100.
    if(keepOffset) {
      scx = scy = scx < scy ? scx : scy;
    }
    m.preScale(scx, scy);
    // Filtering is on, so scaled pixels are interpolated rather than repeated.
    newImage = BitmapImage.wrap(Bitmap.createBitmap(image.bitmap, x, y, width, height, m, true));
    return newImage;
  }

  
  /**
   * load image from data source
   * @param in input stream
   * @return new image from input stream
   * @throws IOException if the data is not valid image, throw an exception
   */
  public static BitmapImage load(InputStream in) throws IOException {
    // IllegalArgumentException from decoding, and data that decodes to null, are turned into
    // IOException.
    try {
      BitmapImage image = new BitmapImage(in);
      if(image.bitmap != null) {
        return image;
      }
    } catch (IllegalArgumentException e) {
    }
    throw new IOException();
  }

  /**
   * create an image from a localized file
   * @param path target path of the image file
   * @return new image created from the file
   */
  public static BitmapImage fromResource(String path) {
    return new BitmapImage(path);
  }
  
  public static BitmapImage decode(byte[] data, int length) {
    // Requires a non-empty array and 0 <= length <= data.length; decoding always starts at index
    // 0.
    if(data.length <= 0 || length < 0 || length + 0 > data.length) {
      throw new ArrayIndexOutOfBoundsException();
    }
    return new BitmapImage(data, length);
  }

  public static void init(Context context, int width, int height) {
    appContext = context;
    /*fixed on default resolutions*/
    if(height > 800 && height < 1000 && height != 960) {
      height = 960;
    } else if(height > 1000 && height < 1300 && height != 1280) {
      height = 1280;
    }
    sizeSuffix = "_" + width + "x" + height;
  }

  /**
   * create a drawable from resource
   */
  public static Drawable loadDrawable(String path) {
    Drawable result = null;
    
    String lowercasePath = path.toLowerCase();
    int leftSlash = lowercasePath.lastIndexOf('/') + 1;
    int rightMark = lowercasePath.lastIndexOf('.');
    if(rightMark == -1) {
      rightMark = lowercasePath.length();
    }
    String pureName = lowercasePath.substring(leftSlash, rightMark);
    int identifier = appContext.getResources().getIdentifier(pureName + sizeSuffix, 
      "drawable", appContext.getPackageName());
    if(identifier == 0) {
      Log.e("MCM_Logger", "Image[Debug] create Drawable '" + pureName + sizeSuffix 
        + "' failed! create '" + pureName + "' instead");
      identifier = appContext.getResources().getIdentifier(pureName, "drawable", 
        appContext.getPackageName());
    } else {
      Log.d("MCM_Logger", "Image[Debug] create Drawable '" + pureName + sizeSuffix 
        + "' success!");
    }
    // Unlike the constructor, a name found under neither form yields null here.
    if(identifier == 0) {
      return result;
    }
    
    InputStream inputstream = appContext.getResources().openRawResource(identifier);
    if(inputstream == null) return result;
    TypedValue typedvalue = new TypedValue();
    DisplayMetrics displaymetrics = new DisplayMetrics();
    // Fills typedvalue with the resource's data, then the step below overwrites its density with
    // the display's densityDpi, so createFromResourceStream treats the image as already at screen
    // density; getMetrics requires appContext to be an Activity.
    appContext.getResources().getValue(identifier, typedvalue, true);
    ((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    try {
      Class class1;
      Class class2;
      class1 = Class.forName("android.util.TypedValue");
      class2 = Class.forName("android.util.DisplayMetrics");
      class1.getField("density").setInt(typedvalue, 
        class2.getField("densityDpi").getInt(displaymetrics));
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      Class class1;
      Class aclass[];
      Method method;
      class1 = Class.forName("android.graphics.drawable.Drawable");
      aclass = (new Class[] {
        Resources.class, TypedValue.class, 
        InputStream.class, String.class
      });
      // Looked up and called by reflection; if that throws, the fallback reads the same stream
      // with createFromStream, which gets no density information.
      method = class1.getMethod("createFromResourceStream", aclass);
      result = (Drawable) method.invoke(null, new Object[] {
        appContext.getResources(), typedvalue, inputstream, pureName
      });
    } catch (Exception e) {
      e.printStackTrace();
      result = Drawable.createFromStream(inputstream, pureName);
    }
    return result;
  }

  public static BitmapImage createOpaque(int width, int height) {
    return new BitmapImage(width, height);
  }
  
  public final Bitmap getBitmap() {
    return bitmap;
  }
  
  public final BitmapImage reflect(int type, int width, int height, int orgalpha, int distalpha, int gap, int bg) {
    BitmapImage result = null;
    if(width > 0 && height > 0 && type != 0) {
      int srcWidth = bitmap.getWidth();
      int srcHeight = bitmap.getHeight();
      Matrix matrix = new Matrix();
      int[] gradientStart = new int[2];
      int[] gradientEnd = new int[2];
      if(type == 1 || type == 2) {
        // A negative scale mirrors one axis and resizes it to the requested size: types 1 and 2
        // mirror horizontally into width columns, others vertically into height rows, so the other
        // size argument only has to be positive.
        matrix.preScale(-((float)width / srcWidth), 1.0F);
      } else
        matrix.preScale(1.0F, -((float)height / srcHeight));
      // The shift binds before the mask, so the low byte of each alpha lands in the top byte with
      // zero color: orgalpha 128 gives 0x80000000.
      int startColor = 0xff000000 & orgalpha << 24;
      int endColor = 0xff000000 & distalpha << 24;
      Bitmap reflected = Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, true);
      int reflectedWidth = reflected.getWidth();
      int reflectedHeight = reflected.getHeight();
      int canvasWidth;
      int canvasHeight;
      int srcX;
      int srcY;
      int reflectedX;
      int reflectedY;
      // Types 1 and 3 place the reflection before the source (left or above), 2 and 4 after it
      // (right or below), gap pixels apart; each gradient runs from the reflection edge nearest
      // the source to its far edge.
      if(type == 1 || type == 2) {
        canvasWidth = reflectedWidth + srcWidth + gap;
        canvasHeight = srcHeight;
        srcY = 0;
        reflectedY = 0;
        if(type == 1) {
          gradientStart[0] = reflectedWidth;
          gradientStart[1] = 0;
          gradientEnd[0] = 0;
          gradientEnd[1] = 0;
          srcX = reflectedWidth + gap;
          reflectedX = 0;
        } else {
          gradientStart[0] = srcWidth + gap;
          gradientStart[1] = 0;
          gradientEnd[0] = srcWidth + gap + reflectedWidth;
          gradientEnd[1] = 0;
          srcX = 0;
          reflectedX = srcWidth + gap;
        }
      } else if(type == 3 || type == 4) {
        canvasWidth = srcWidth;
        canvasHeight = reflectedHeight + srcHeight + gap;
        srcX = 0;
        reflectedX = 0;
        if(type == 3) {
          gradientStart[0] = 0;
          gradientStart[1] = reflectedHeight;
          gradientEnd[0] = 0;
          gradientEnd[1] = 0;
          srcY = reflectedHeight + gap;
          reflectedY = 0;
        } else {
          gradientStart[0] = 0;
          gradientStart[1] = srcHeight + gap;
          gradientEnd[0] = 0;
          gradientEnd[1] = srcHeight + gap + reflectedHeight;
          srcY = 0;
          reflectedY = srcHeight + gap;
        }
      } else {
        canvasWidth = 0;
        canvasHeight = 0;
        srcX = 0;
        srcY = 0;
        reflectedX = 0;
        reflectedY = 0;
      }
      Bitmap bitmap1 = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap1);
      // bg fills the whole canvas, including the gap, before both images are drawn over it.
      canvas.drawColor(bg);
      canvas.drawBitmap(bitmap, srcX, srcY, null);
      canvas.drawBitmap(reflected, reflectedX, reflectedY, null);
      Paint paint = new Paint(1);
      paint.setShader(new LinearGradient(gradientStart[0], gradientStart[1], gradientEnd[0], gradientEnd[1],
        startColor, endColor, Shader.TileMode.CLAMP));
      // DST_IN keeps what is already drawn but multiplies its alpha by the gradient's, and the
      // rectangle limits this to the reflection, so it fades from orgalpha beside the source to
      // distalpha at its far edge.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
      canvas.drawRect(reflectedX, reflectedY, reflectedX + reflectedWidth, reflectedY + reflectedHeight, paint);
      if(bitmap1 != null) {
        result = new BitmapImage(bitmap1);
      }
    } else {
      result = null;
    }
    return result;
  }
  
  public final void readPixels(int[] result, int factor, int seq, int len) {
    // Copies len pixels of row seq, starting at column 0, into result from index 0; with a single
    // row, factor acts only as the stride and must be at least len.
    bitmap.getPixels(result, 0, factor, 0, seq, len, 1);
  }
  
  public final Graphics getPixelAccessor() {
    // Throws only when there is no bitmap, e.g. after a failed decode; otherwise every call
    // returns the same Graphics.
    if(pixelAccessor == null && bitmap == null) {
      throw new IllegalStateException();
    }
    if(pixelAccessor == null) {
      pixelAccessor = new Graphics(bitmap);
    }
    return  pixelAccessor;
  }

  public final int getWidth() {
    return bitmap.getWidth();
  }

  public final int getHeight() {
    return bitmap.getHeight();
  }

  public final boolean isMutable() {
    return bitmap.isMutable();
  }
  
  public final void clear() {
    if(bitmap != null) {
      bitmap.eraseColor(0);
    }
  }
  
  public final void reset() {
    state = 0;
  }
  
  public final int getState() {
    return state;
  }
}
