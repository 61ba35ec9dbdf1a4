package unnamed;

import java.io.FileDescriptor;

/**
 * The capture's screen format as the session engine takes it (its 13 format values in this
 * order: width, height, bitsPerPixel, red/green/blue/alpha bits, red/green/blue/alpha shift,
 * bufferSize, stride) and the descriptors of a shared screen buffer, if the capture has one.
 */
public class ScreenParams {
    public short width;
    public short height;
    public int bitsPerPixel;
    public int redBits;
    public int greenBits;
    public int blueBits;
    public int alphaBits;
    public int redShift;
    public int greenShift;
    public int blueShift;
    public int alphaShift;
    public int bufferSize;
    public int stride;
    public FileDescriptor screenDataFd;
    public FileDescriptor shareFlagFd;
}
