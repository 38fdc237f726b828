/*
 * Encodes raw 8-bit pixel buffers to JPEG bytes through an Android Bitmap. image2Jpeg checks the
 * quality, then picks a path by the integer format code. Each path first expands or reorders the
 * pixels into RGBA, then ends in rgbaToJpeg, which checks the length against width and height
 * before compressing. Rejected input is logged and yields null instead of an exception.
 */
package com.valdanor.almighty.ai.cv;

import android.graphics.Bitmap;

import com.valdanor.logger.Logger2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class AlmightyCvEncoder {
  /**
   * The int values are the codes image2Jpeg matches against its imageFormat argument.
   */
  public enum ImageFormat {
    N8URGB(1),
    N8UBGR(2),
    NGRAY(3),
    N8URGBA(4),
    N8UBGRA(5);

    public final int value;
    ImageFormat(int value) {
      this.value = value;
    }
  }
  
  /**
   * Quality is a fraction from 0 to 1 and is scaled to Bitmap's 0 to 100 scale further down. An
   * unknown format code returns null.
   */
  public byte[] image2Jpeg(byte[] image, int imageFormat, int width, int height, float quality) {
    if (quality < 0 || quality > 1) {
      Logger2.info(
          "Almighty.AlmightyCvEncoder",
          "image2Jpeg, unsupported quality %f, which should between 0 and 1.",
          quality);
      return null;
    }

    if (imageFormat == ImageFormat.N8URGB.value) {
      return rgbToJpeg(image, width, height, quality);
    } else if (imageFormat == ImageFormat.N8UBGR.value) {
      return bgrToJpeg(image, width, height, quality);
    } else if (imageFormat == ImageFormat.NGRAY.value) {
      return grayToJpeg(image, width, height, quality);
    } else if (imageFormat == ImageFormat.N8URGBA.value) {
      return rgbaToJpeg(image, width, height, quality);
    } else if (imageFormat == ImageFormat.N8UBGRA.value) {
      return bgraToJpeg(image, width, height, quality);
    } else {
      Logger2.info("Almighty.AlmightyCvEncoder", "image2Jpeg, unsupported image format: %d.", imageFormat);
      return null;
    }
  }

  private byte[] rgbaToJpeg(byte[] rgba, int width, int height, float quality) {
    // This is the only place where width and height are checked against the data, because the
    // converters check only the byte count. Example: 2x2 RGBA needs exactly 16 bytes.
    if (rgba.length == 0 || rgba.length != 4 * width * height) {
      Logger2.error("Almighty.AlmightyCvEncoder", "rgba2Jpeg, rgba format is illegal.");
      return null;
    }

    Logger2.debug(
        "Almighty.AlmightyCvEncoder", "width: %d, height: %d, rgba length: %d", width, height, rgba.length);

    // An ARGB_8888 bitmap takes buffer bytes in R, G, B, A order, which is why every path converts
    // to RGBA first.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Example: quality 0.5 becomes 50. The cast truncates toward zero.
    bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (quality * 100), bytes);

    return bytes.toByteArray();
  }

  private byte[] rgbToJpeg(byte[] rgb, int width, int height, float quality) {
    byte[] rgba = rgbToRgba(rgb);
    if (rgba == null) {
      Logger2.error("Almighty.AlmightyCvEncoder", "rgb2Jpeg, cannot transform rgb to rgba");
      return null;
    }
    return rgbaToJpeg(rgba, width, height, quality);
  }

  private byte[] bgraToJpeg(byte[] bgra, int width, int height, float quality) {
    byte[] rgba = bgraToRgba(bgra);
    if (rgba == null) {
      Logger2.error("Almighty.AlmightyCvEncoder", "bgra2Jpeg, cannot transform bgra to rgba");
      return null;
    }
    return rgbaToJpeg(rgba, width, height, quality);
  }

  private byte[] bgrToJpeg(byte[] bgr, int width, int height, float quality) {
    byte[] rgba = bgrToRgba(bgr);
    if (rgba == null) {
      Logger2.error("Almighty.AlmightyCvEncoder", "bgr2Jpeg, cannot transform bgr to rgba");
      return null;
    }
    return rgbaToJpeg(rgba, width, height, quality);
  }

  private byte[] grayToJpeg(byte[] gray, int width, int height, float quality) {
    byte[] rgba = grayToRgba(gray);
    if (rgba == null) {
      Logger2.error("Almighty.AlmightyCvEncoder", "gray2Jpeg, cannot transform gray to rgba");
      return null;
    }
    return rgbaToJpeg(rgba, width, height, quality);
  }

  /**
   * Appends an opaque alpha byte after each 3-byte pixel. Example: 12 RGB bytes (4 pixels) become
   * 12 / 3 * 4 = 16 RGBA bytes.
   */
  private byte[] rgbToRgba(byte[] rgb) {
    int length = rgb.length;
    if (length == 0 || length % 3 != 0) {
      Logger2.error("Almighty.AlmightyCvEncoder", "rgb2rgba, rgb format is illegal.");
      return null;
    }
    int rgbaLength = length / 3 * 4;
    byte[] rgba = new byte[rgbaLength];
    for (int i = 0, j = 0; i < length; i += 3, j += 4) {
      rgba[j] = rgb[i];
      rgba[j + 1] = rgb[i + 1];
      rgba[j + 2] = rgb[i + 2];
      rgba[j + 3] = (byte)255;
    }
    return rgba;
  }

  /**
   * Swaps the first and third byte of each 4-byte pixel and keeps alpha. The length stays the
   * same.
   */
  private byte[] bgraToRgba(byte[] bgra) {
    int length = bgra.length;
    if (length == 0 || length % 4 != 0) {
      Logger2.error("Almighty.AlmightyCvEncoder", "bgra2rgba, bgra format is illegal.");
      return null;
    }
    byte[] rgba = new byte[length];
    for (int i = 0; i < length; i += 4) {
      rgba[i] = bgra[i + 2];
      rgba[i + 1] = bgra[i + 1];
      rgba[i + 2] = bgra[i];
      rgba[i + 3] = bgra[i + 3];
    }
    return rgba;
  }

  /**
   * Reverses each 3-byte pixel to R, G, B and adds alpha 255, so 6 BGR bytes become 8 RGBA bytes.
   */
  private byte[] bgrToRgba(byte[] bgr) {
    int length = bgr.length;
    if (length == 0 || length % 3 != 0) {
      Logger2.error("Almighty.AlmightyCvEncoder", "bgr2rgba, bgr format is illegal.");
      return null;
    }
    int rgbaLength = length / 3 * 4;
    byte[] rgba = new byte[rgbaLength];
    for (int i = 0, j = 0;i < length; i += 3, j += 4) {
      rgba[j] = bgr[i + 2];
      rgba[j + 1] = bgr[i + 1];
      rgba[j + 2] = bgr[i];
      rgba[j + 3] = (byte)255;
    }
    return rgba;
  }

  /**
   * Any non-empty length is accepted, because each byte is one pixel. That byte is copied into R,
   * G and B with alpha 255, so 3 gray bytes become 12 RGBA bytes.
   */
  private byte[] grayToRgba(byte[] gray) {
    int length = gray.length;
    if (length == 0) {
      Logger2.error("Almighty.AlmightyCvEncoder", "gray2rgba, gray format is illegal.");
      return null;
    }
    int rgbaLength = length * 4;
    byte[] rgba = new byte[rgbaLength];
    for (int i = 0, j = 0; i < length; i++, j += 4) {
      rgba[j] = gray[i];
      rgba[j + 1] = gray[i];
      rgba[j + 2] = gray[i];
      rgba[j + 3] = (byte)255;
    }
    return rgba;
  }
}
