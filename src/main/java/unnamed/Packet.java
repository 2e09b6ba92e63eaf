/*
 * Byte buffer with big-endian int and short access, plus fixed-length strings cut at the first
 * NUL. The connection sends data as it stands, behind a length prefix.
 */
package unnamed;

// A message of the wire protocol: big-endian fields, the int command at offset 0.
public final class Packet {
  public byte[] data;

  public Packet(int size) {
    this.data = new byte[size];
  }

  public final int getInt(int offset) {
    return getInt(this.data, offset);
  }

  static final int getInt(byte[] data, int offset) {
    // Each byte is masked with 0xff before shifting so negative bytes do not sign-extend into the
    // higher bits: bytes 0x80 0 0 1 give 0x80000001.
    return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
        | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
  }

  public final void putInt(int offset, int value) {
    this.data[offset] = (byte) (value >> 24);
    this.data[offset + 1] = (byte) (value >> 16);
    this.data[offset + 2] = (byte) (value >> 8);
    this.data[offset + 3] = (byte) value;
  }

  public final short getShort(int offset) {
    // Bytes 0xff 0xfe give 0xfffe, which the cast turns into -2.
    return (short) (((this.data[offset] & 0xff) << 8) | (this.data[offset + 1] & 0xff));
  }

  public final void putShort(int offset, short value) {
    this.data[offset] = (byte) (value >> 8);
    this.data[offset + 1] = (byte) value;
  }

  // The bytes from offset up to the first NUL, at most len of them
  public final String getString(int offset, int len) {
    int end = offset;
    // Stops at a NUL, after len bytes, or at the end of data, whichever comes first; a 20-byte
    // name with no NUL comes back whole.
    while (end < offset + len && end < this.data.length && this.data[end] != 0) {
      end++;
    }
    // Decoded with the platform's default encoding, the same one String.getBytes uses on the
    // sending side.
    return new String(this.data, offset, end - offset);
  }

  public final String getStringAt(int offset) {
    // Reads to the end of the packet, for trailing text that carries no length.
    return getString(offset, this.data.length - offset);
  }

  public final void putBytes(int offset, byte[] bytes, int len) {
    // Throws ArrayIndexOutOfBoundsException if offset + len runs past the buffer; the name writers
    // cap len at 20.
    System.arraycopy(bytes, 0, this.data, offset, len);
  }

  public final void getBytes(int offset, byte[] dst, int len) {
    System.arraycopy(this.data, offset, dst, 0, len);
  }
}
