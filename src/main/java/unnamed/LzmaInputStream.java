/*
 * Decodes a raw LZMA stream into a byte stream that is read one byte at a time; the stream is 5
 * properties bytes, an 8-byte little-endian size, then range-coded data. The constructor parses
 * the header and resets every probability model. Each decoding step in read() decodes one literal
 * or one match into a circular window, and read() then hands out bytes from that window. When the
 * window wraps, flush() copies the finished bytes into outputBuffer and sets hasPending, and
 * read() drains those before window bytes so the output keeps its order. Decoding ends at the
 * declared size or at the end marker, after which resources are dropped.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public final class LzmaInputStream extends InputStream
{
  /**
   * dictionarySizeCheck is the dictionary size but at least 1; match distances must stay below it.
   */
  private int dictionarySize = -1;
  private int dictionarySizeCheck = -1;
  private int posStateMask = 0;
  private LiteralDecoder[] literalDecoders = null;
  private int numPrevBits = 0;
  private int numPosBits = 0;
  private int posMask = 0;
  private byte[] window = null;
  private int windowPos = 0;
  private int windowSize = 0;
  private int streamPos = 0;
  private byte[] pendingBytes = null;
  private ByteBuffer outputBuffer = null;
  private boolean hasPending = false;
  private int pendingPos = 0;
  private int pendingCount = 0;
  /**
   * range and code form the range decoder; range starts with all 32 bits set, and code is filled
   * from the first five data bytes in the constructor.
   */
  private int range = -1;
  private int code = 0;
  private InputStream source = null;
  /**
   * isMatchDecoders and isRep0LongDecoders hold 12 states times 16 position states; the four
   * 12-entry arrays hold one model per state.
   */
  private short[] isMatchDecoders = new short[192];
  private short[] isRepDecoders = new short[12];
  private short[] isRepG0Decoders = new short[12];
  private short[] isRepG1Decoders = new short[12];
  private short[] isRepG2Decoders = new short[12];
  private short[] isRep0LongDecoders = new short[192];
  private BitTreeDecoder[] posSlotDecoders = new BitTreeDecoder[4];
  private short[] posDecoders = new short[114];
  private BitTreeDecoder posAlignDecoder = new BitTreeDecoder(4);
  private LenDecoder lenDecoder = new LenDecoder();
  private LenDecoder repLenDecoder = new LenDecoder();
  private long outSize = 0L;
  /**
   * state runs 0..11 and is below 7 after a literal and 7 or more after a match; rep0..rep3 are
   * the last four match distances, rep0 the most recent.
   */
  private int state = 0;
  private int rep0 = 0;
  private int rep1 = 0;
  private int rep2 = 0;
  private int rep3 = 0;
  private long nowPos64 = 0L;
  private byte prevByte = 0;

  static
  {
    MultiME.classLoaded("au");
  }

  public LzmaInputStream(InputStream source)
  {
    try
    {
      for (int i = 0; i < 4; i++)
        posSlotDecoders[i] = new BitTreeDecoder(6);

      this.source = source;
      outputBuffer = new ByteBuffer();

      // read the 5 bytes properties
      byte[] buffer = new byte[5];
      // read may return fewer bytes than asked, so the loop continues until all five arrive; a
      // result of zero or end of stream aborts construction.
      for (int n = 0, r; n < 5; n += r)
        if ((r = this.source.read(buffer, n, 5 - n)) <= 0)
          throw new Exception();

      if (!(setDecoderProperties(buffer)))
        throw new Exception();

      // read the uncompressed size (8 bytes, little endian)
      for (int i = 0; i < 8; i++)
      {
        int v;
        if ((v = this.source.read()) < 0)
          throw new Exception("Can't read stream size");
        // Byte i lands at bit 8 * i, so the bytes 0x10 0x27 0 0 0 0 0 0 give 0x2710 = 10000.
        outSize |= ((long)v) << (8 * i);
      }
      if (outSize < 0) // -1: size unknown, the data ends with the end marker
        outSize = Long.MAX_VALUE;

      LzmaInputStream.initBitModels(isMatchDecoders);
      LzmaInputStream.initBitModels(isRep0LongDecoders);
      LzmaInputStream.initBitModels(isRepDecoders);
      LzmaInputStream.initBitModels(isRepG0Decoders);
      LzmaInputStream.initBitModels(isRepG1Decoders);
      LzmaInputStream.initBitModels(isRepG2Decoders);
      LzmaInputStream.initBitModels(posDecoders);

      // One literal coder exists per context, 1 << (lc + lp) of them; lc = 3 and lp = 0 give 8.
      for (int i = 0; i < (1 << (numPrevBits + numPosBits)); i++)
        LzmaInputStream.initBitModels(literalDecoders[i].decoders);

      for (int i = 0; i < 4; i++)
        LzmaInputStream.initBitModels(posSlotDecoders[i].probs);

      LzmaInputStream.initLenDecoder(lenDecoder);
      LzmaInputStream.initLenDecoder(repLenDecoder);
      LzmaInputStream.initBitModels(posAlignDecoder.probs);
      // Shifts five bytes into code; the bits of the first byte are pushed out of the 32-bit int.
      for (int i = 0; i < 5; i++)
        code = (code << 8) | this.source.read();
    }
    catch (Throwable t)
    {
      // rethrow throws t unchanged, so a checked IOException from the source leaves the
      // constructor without a throws clause; the outer throw only satisfies the compiler.
      throw rethrow(t);
    }
  }

  private boolean setDecoderProperties(byte[] prop)
  {
    if (prop.length < 5)
      return false;
    // The first byte packs (pb * 5 + lp) * 9 + lc; 0x5D = 93 gives lc = 3 and remainder 10, so lp
    // = 0 and pb = 2. The next four bytes are the dictionary size, little-endian.
    int val = prop[0] & 0xFF;
    int lc = val % 9;
    int remainder = val / 9;
    int lp = remainder % 5;
    int pb = remainder / 5;
    int dictionarySize = 0;
    for (int i = 0; i < 4; i++) 
      dictionarySize += (((int)(prop[1 + i])) & 0xFF) << (i * 8);

    if (!(lc <= 4 && lp <= 4 && pb <= 4))
      return false;
    // Returns false if decoders already exist with the same lc and lp; the constructor calls this
    // once on a fresh object, where literalDecoders is still null.
    if (literalDecoders != null && numPrevBits == lc && numPosBits == lp)
      return false;
    numPosBits = lp;
    posMask = (1 << lp) - 1;
    numPrevBits = lc;
    int numStates = 1 << (numPrevBits + numPosBits);
    literalDecoders = new LiteralDecoder[numStates];
    for (int i = 0; i < numStates; i++)
      literalDecoders[i] = new LiteralDecoder();
    // pb = 2 gives four position states and posStateMask 3.
    int numPosStates = 1 << pb;
    LzmaInputStream.setNumPosStates(lenDecoder, numPosStates);
    LzmaInputStream.setNumPosStates(repLenDecoder, numPosStates);
    posStateMask = numPosStates - 1;
    // A size with the top bit set comes out negative and is rejected.
    if (!(dictionarySize >= 0))
      return false;
    if (this.dictionarySize != dictionarySize)
    {
      this.dictionarySize = dictionarySize;
      dictionarySizeCheck = Math.max(this.dictionarySize, 1);
      // The window is at least 65536 bytes, so a 4096-byte dictionary still gets a 65536-byte
      // window.
      int blockSize = Math.max(dictionarySizeCheck, (1 << 16));
      if (window == null || windowSize != blockSize)
        window = new byte[blockSize];
      windowSize = blockSize;
      windowPos = 0;
      streamPos = 0;
    }
    return true;
  }

  /**
   * Moves the bytes decoded since the last hand-out, window[streamPos..windowPos), into
   * outputBuffer and marks them pending. When the window is full, writing restarts at 0, and
   * streamPos follows windowPos so those bytes are not served twice.
   */
  private final void flush()
  {
    int size = (windowPos - streamPos);

    if (size == 0)
      return;

    outputBuffer.write(window, streamPos, size);
    hasPending = true;

    if (windowPos >= windowSize)
      windowPos = 0;
    streamPos = windowPos;
  }

  private final int decodeBit(short[] p, int index) throws IOException
  {
    short prob = p[index];
    if ((code ^ 0x80000000) >= (range ^ 0x80000000)) // only an EOF (-1) read into code breaks code < range
      throw new IOException("LZMA data truncated");
    // prob is the chance of a 0 out of 2048. A 0 keeps the low part of range and moves prob up by
    // 1/32 of its distance to 2048, so 1024 becomes 1056; a 1 keeps the high part and lowers prob
    // by prob/32, so 1024 becomes 992. Once range falls below 2^24 another input byte is shifted
    // in.
    int newBound = (range >>> 11) * prob;
    if ((code ^ 0x80000000) < (newBound ^ 0x80000000))
    {
      range = newBound;
      p[index] = (short)(prob + ((2048 - prob) >>> 5));
      if ((range & ~0xFFFFFF) == 0)
      {
        code = (code << 8) | source.read();
        range <<= 8;
      }
      return 0;
    }
    else
    {
      range -= newBound;
      code -= newBound;
      p[index] = (short)(prob - (prob >>> 5));
      if ((range & ~0xFFFFFF) == 0)
      {
        code = (code << 8) | source.read();
        range <<= 8;
      }
      return 1;
    }
  }

  /**
   * 1024 is half of 2048, an even chance of 0 and 1.
   */
  private final static void initBitModels(short[] probs)
  {
    for (int i = 0; i < probs.length; i++)
      probs[i] = 1024;
  }

  /**
   * Walks the tree from node 1, each decoded bit choosing a child, then removes the leading 1;
   * with three bits 1, 0, 1, m goes 1, 3, 6, 13 and the result is 13 - 8 = 5.
   */
  private int decodeBitTree(BitTreeDecoder p) throws IOException
  {
    int m = 1;
    for (int i = p.numBits; i != 0; i--)
      m = (m << 1) + decodeBit(p.probs, m);
    return m - (1 << p.numBits);
  }

  /**
   * Like decodeBitTree, but the first decoded bit is the lowest of the result, with models at p[b
   * + m]; with nb = 2 and bits 1 then 0 the result is 1.
   */
  private final int reverseDecode(short[] p, int b, int nb) throws IOException
  {
    int m = 1; 
    int l = 0;
    for (int i = 0; i < nb; i++)
    {
      if (decodeBit(p, b + m) == 1)
      {
        m = (m << 1) + 1; 
        l |= (1 << i);
      }
      else
        m = (m << 1);
    }
    return l;
  }

  private static void initLenDecoder(LenDecoder p)
  {
    initBitModels(p.choice);
    for (int c2 = 0; c2 < p.numPosStates; c2++)
    {
      initBitModels(p.lowCoder[c2].probs);
      initBitModels(p.midCoder[c2].probs);
    }
    initBitModels(p.highCoder.probs);
  }

  /**
   * Only grows the coder arrays; a smaller count keeps the existing ones.
   */
  private final static void setNumPosStates(LenDecoder p, int numPosStates)
  {
    while (p.numPosStates < numPosStates)
    {
      p.lowCoder[p.numPosStates] = new BitTreeDecoder(3);
      p.midCoder[p.numPosStates] = new BitTreeDecoder(3);
      p.numPosStates++;
    }
  }

  /**
   * A first choice bit of 0 gives 0..7 from this position state's low tree; a second choice bit of
   * 0 gives 8 plus the mid tree; otherwise 16 plus the high tree, which all position states share.
   * Callers add 2.
   */
  private final int decodeLen(LenDecoder p, int posState) throws IOException
  {
    if (decodeBit(p.choice, 0) == 0)
      return decodeBitTree(p.lowCoder[posState]);
    int symbol;
    if (decodeBit(p.choice, 1) == 0)
      symbol = 8 + decodeBitTree(p.midCoder[posState]);
    else
      symbol = 8 + (8 + decodeBitTree(p.highCoder));
    return symbol;
  }

  /**
   * Returns the next decoded byte, or -1 once the declared size is reached and neither pending nor
   * window bytes remain. Resources are then released, and later calls still return -1 because
   * releaseResources returns at once when outputBuffer is null.
   */
  public final int read() throws IOException
  {
    // check limits
    if (nowPos64 >= outSize && !hasPending && windowPos == streamPos)
    {
      releaseResources();
      return -1;
    }

    // check for data to decompress
    decode:
    if (windowPos == streamPos && nowPos64 < outSize)
    {
      // decompress stream
      int posState = ((int)nowPos64) & posStateMask;
      // A 0 from the isMatch model for this state and position state means a literal; the position
      // state is the low pb bits of the output count, so count 10 with pb = 2 gives 2.
      if (decodeBit(isMatchDecoders, (state << 4) + posState) == 0)
      {
        // read literal and write to output buffer
        int pos = (int)nowPos64;
        // The context is the low lp bits of the position and the top lc bits of the previous byte;
        // with lc = 3, lp = 0 and prevByte 0xE5, the index is 0xE5 >>> 5 = 7.
        LiteralDecoder literalDecoder = literalDecoders[((pos & posMask) << numPrevBits) + ((prevByte & 0xFF) >>> (8 - numPrevBits))];
        // After a match, the byte at distance rep0 guides decoding: its bits pick models at offset
        // 0x100 or 0x200 until a decoded bit differs, and the remaining bits use the plain models.
        if (state >= 7)
        {
          int matchPos = windowPos - rep0 - 1;
          if (matchPos < 0) matchPos += windowSize;
          byte matchByte = window[matchPos];
          byte literal;
          {
            int symbol = 1;
            LzmaInputStream decoder = LzmaInputStream.this;
            while (true)
            {
              final int matchBit = (matchByte >> 7) & 1;
              matchByte <<= 1;
              final int bit = decoder.decodeBit(literalDecoder.decoders, ((1 + matchBit) << 8) + symbol);
              symbol = (symbol << 1) | bit;
              if (matchBit != bit)
              {
                while (symbol < 0x100)
                  symbol = (symbol << 1) | decoder.decodeBit(literalDecoder.decoders, symbol);
                break;
              }
              if (symbol >= 0x100)
                break;
            }
            literal = (byte)symbol;
          }
          prevByte = literal;
        }
        else
        {
          int symbol = 1;
          LzmaInputStream decoder = LzmaInputStream.this;
          while (symbol < 0x100)
            symbol = (symbol << 1) | decoder.decodeBit(literalDecoder.decoders, symbol);
          prevByte = (byte)(symbol - 0x100);
        }
        window[windowPos++] = prevByte;
        if (windowPos >= windowSize)
          flush();
        // Maps every state below 7: 0..3 to 0, 4..9 to state - 3, and 10..11 to state - 6.
        state = state < 4 ? 0 : (state < 10 ? (state - 3) : (state - 6));
        nowPos64++;
      }
      else
      {
        LzmaInputStream decoder = LzmaInputStream.this;
        int len;
        // A 1 here means the match reuses one of the last four distances.
        if (decoder.decodeBit(decoder.isRepDecoders, decoder.state) == 1)
        {
          len = 0;
          if (decoder.decodeBit(decoder.isRepG0Decoders, decoder.state) == 0)
          {
            // A short rep copies one byte from distance rep0 and skips the length decoder.
            if (decoder.decodeBit(decoder.isRep0LongDecoders, (decoder.state << 4) + posState) == 0)
            {
              decoder.state = decoder.state < 7 ? 9 : 11;
              len = 1;
            }
          }
          else
          {
            // The chosen distance moves to rep0 and the newer ones each move down a slot, so the
            // four stay ordered by last use.
            int dist;
            if (decoder.decodeBit(decoder.isRepG1Decoders, decoder.state) == 0)
              dist = decoder.rep1;
            else
            {
              if (decoder.decodeBit(decoder.isRepG2Decoders, decoder.state) == 0)
                dist = decoder.rep2;
              else
              {
                dist = decoder.rep3;
                decoder.rep3 = decoder.rep2;
              }
              decoder.rep2 = decoder.rep1;
            }
            decoder.rep1 = decoder.rep0;
            decoder.rep0 = dist;
          }
          if (len == 0)
          {
            len = decoder.decodeLen(decoder.repLenDecoder, posState) + 2;
            decoder.state = decoder.state < 7 ? 8 : 11;
          }
        }
        else
        {
          decoder.rep3 = decoder.rep2;
          decoder.rep2 = decoder.rep1;
          decoder.rep1 = decoder.rep0;
          // For a new match the distances shift down and the length is at least 2; the distance
          // slot uses a tree chosen by length, and lengths of 5 and up share the fourth tree.
          len = 2 + decoder.decodeLen(decoder.lenDecoder, posState);
          decoder.state = decoder.state < 7 ? 7 : 10;
          int lenToPosState = len - 2;
          int posSlot = decoder.decodeBitTree(decoder.posSlotDecoders[lenToPosState < 4 ? lenToPosState : 3]);
          if (posSlot >= 4)
          {
            // Slot 9 gives 3 direct bits and a base of 3 << 3 = 24; those bits are reverse-decoded
            // from posDecoders starting at 24 - 9 - 1 = 14, giving distances 24..31.
            int numDirectBits = (posSlot >> 1) - 1;
            decoder.rep0 = ((2 | (posSlot & 1)) << numDirectBits);
            if (posSlot < 14)
              decoder.rep0 += decoder.reverseDecode(decoder.posDecoders, decoder.rep0 - posSlot - 1, numDirectBits);
            else
            {
              // direct bits are decoded without probability models
              int directBits = 0;
              // For slots 14 and up, the top numDirectBits - 4 bits each have an even chance.
              // range is halved; t is 1 when code is below it, which gives bit 0, and otherwise
              // code drops by range and the bit is 1. The last four bits come from
              // posAlignDecoder.
              for (int i = numDirectBits - 4; i != 0; i--)
              {
                decoder.range >>>= 1;
                int t = (decoder.code - decoder.range) >>> 31;
                decoder.code -= decoder.range & (t - 1);
                directBits = (directBits << 1) | (1 - t);
                if ((decoder.range & ~0xFFFFFF) == 0)
                {
                  decoder.code = (decoder.code << 8) | decoder.source.read();
                  decoder.range <<= 8;
                }
              }
              decoder.rep0 += directBits << 4;
              decoder.rep0 += decoder.reverseDecode(decoder.posAlignDecoder.probs, 0, decoder.posAlignDecoder.numBits);
              // A distance with all bits set makes outSize equal to the current count, so the next
              // read call reports the end.
              if (decoder.rep0 == -1)
                { outSize = nowPos64; break decode; } // end marker
            }
          }
          else
            decoder.rep0 = posSlot;
        }
        // check for valid range
        if (rep0 < 0 || rep0 >= nowPos64 || rep0 >= dictionarySizeCheck)
          throw new IOException("LZMA data error");
        // rep0 counts back from the last written byte, so rep0 = 0 repeats that byte; the check
        // above keeps the source within data already decoded.
        int pos = windowPos - rep0 - 1;
        if (pos < 0)
          pos += windowSize;
        // Copies one byte at a time, so a source that overlaps the bytes being written repeats
        // them; rep0 = 0 with len 5 writes the last byte five times.
        for (int remaining = len; remaining != 0; remaining--)
        {
          if (pos >= windowSize)
            pos = 0;
          window[windowPos++] = window[pos++];
          if (windowPos >= windowSize)
            flush();
        }
        nowPos64 += len;
        // prevByte becomes the last copied byte so the next literal uses it as context.
        pos = windowPos - 1;
        if (pos < 0)
          pos += windowSize;
        prevByte = window[pos];
      }
      // handle end of window and end of file
      if (nowPos64 >= outSize && !hasPending) // bytes flushed over a pending buffer would be lost
        flush();
    }

    // spit out data from the output buffer
    if (hasPending)
    {
      // The pending bytes are taken out of outputBuffer once, served from pendingBytes up to
      // pendingCount, and then the pending state is cleared.
      if (pendingBytes == null)
      {
        pendingBytes = outputBuffer.toArray();
        pendingCount = outputBuffer.size();
        outputBuffer.reset();
      }
      if (pendingPos < pendingCount)
        return pendingBytes[pendingPos++] & 0xFF;
      pendingBytes = null;
      hasPending = false;
      pendingPos = 0;
      pendingCount = 0;
    }
    if (windowPos == streamPos) // nothing decoded is left: decode on, or the end
      return read();

    return window[streamPos++] & 0xFF;
  }

  /**
   * Returns at once when outputBuffer is null, so calls after the first, at end of stream or from
   * close(), have no effect. Otherwise it drops the references to the window and to every model.
   */
  private void releaseResources()
  {
    try
    {
      if (outputBuffer == null)
        return;
      // release resources
      if (outputBuffer != null)
      {
        outputBuffer.close();
        outputBuffer = null;
      }

      for (int c2 = 0; c2 < literalDecoders.length; c2++)
        literalDecoders[c2] = null;
      window = null;
      isMatchDecoders = null;
      isRepDecoders = null;
      isRepG0Decoders = null;
      isRepG1Decoders = null;
      isRepG2Decoders = null;
      isRep0LongDecoders = null;
      for (int c2 = 0; c2 < posSlotDecoders.length; c2++)
        posSlotDecoders[c2] = null;
      posDecoders = null;
      posAlignDecoder = null;
      lenDecoder = null;
      repLenDecoder = null;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Closes the source first, then drops the decoder state.
   */
  public final void close() throws IOException
  {
    if (source != null)
      source.close();
    releaseResources();
  }

  public static void staticClinitSuperClone()
    {
      MultiME.classLoaded("au");
    }

  public static void staticSuperCleaningRoutine()
    {
    }

  private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T
    {
      throw(T)t;
    }
}
