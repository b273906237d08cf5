/*
 * Gives a stream supplied by a subclass random access by buffering it in blocks of BLOCK_SIZE
 * bytes, each followed by a 100-byte overread tail. pos is the file offset where the current block
 * starts and blockpos is the offset inside that block, so the file pointer is their sum. Reads
 * copy out of the block and refill it through fillBuffer. skip moves inside the block when it can;
 * otherwise it skips whole blocks on the inner stream and refills. A backward seek first calls
 * resetStream, which asks the subclass for a fresh stream at a block-aligned offset.
 */
package os.devwom.smbrowserlibrary.randominputstream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

public abstract class RandomInputStream extends InputStream  { 
	private static final boolean IS_BIG_ENDIAN =  ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
	private static int DEFAULT_BLOCK_SIZE = 2048; // TODO, use stream.avaliable in second reads?
	private static int BLOCK_SIZE_OVERREAD = 100;
	
	private InputStream stream = null;
	private long pos = 0; 
	private int blockpos = 0;
	private int blockLastRead = 0;
	private int blockLastOverRead = 0;
	private final int BLOCK_SIZE;
	/**
	 * The block holds blockLastRead counted bytes (at most BLOCK_SIZE), then blockLastOverRead
	 * bytes read ahead. Reads may consume both parts.
	 */
	private final byte[] block;
	
	protected RandomInputStream(InputStream is, int blockSize) throws IOException {
		BLOCK_SIZE  = blockSize;
		block = new byte[BLOCK_SIZE + BLOCK_SIZE_OVERREAD];
		stream = is; 
	}
		
	protected RandomInputStream(InputStream is) throws IOException {
		this(is, DEFAULT_BLOCK_SIZE);
	}
	
	final public void resetStream(long toPos) throws IOException {
		// Offsets must be block-aligned because pos always names the start of a block. With
		// 2048-byte blocks, 4096 is accepted and 5000 throws.
		if (toPos % BLOCK_SIZE != 0) throw new RuntimeException("Unexpected");
		this.pos = toPos;
		blockpos = 0;
		blockLastRead = 0;
		blockLastOverRead = 0;
		stream = getSeekedStream(stream, toPos);
	}
	
	abstract protected InputStream getSeekedStream(InputStream oldStream, long toPos) throws IOException;
	
	@Override
	public void close() throws IOException {
		if (stream != null) stream.close();
	}
	
	@Override
	final public int available() throws IOException {
		return stream.available();
	}
	
	@Override
	final public void mark(int readlimit) {
		stream.mark(readlimit);
	}
	
	@Override
	final public boolean markSupported() {
		return stream.markSupported();
	}
	
	@Override
	final public int read() throws IOException {
		byte[] buf = new byte[1];
		int res = read(buf, 0, 1);
		if (res != -1) res = buf[0] & 0xFF;
		return res;
	}
	
	/**
	 * One stream read may return fewer bytes than asked, so this loops until the buffer is full or
	 * a read returns nothing. It returns the total, or the last read's result (-1 at end) when no
	 * bytes came.
	 */
	private int streamRead(byte[] b, int offset, int length) throws IOException {
		int ret = 0;
		int chunk;
		do {
			chunk = stream.read(b, offset, length);
			if (chunk <= 0) break;
			offset += chunk;
			length -= chunk;
			ret += chunk;
		} while(length > 0);
		if (ret == 0) ret = chunk;
		return ret;
	}
	
	private int fillBuffer() throws IOException {
		int red;
		if (blockLastOverRead > 0) {
			// The overread tail is moved to the front, and the block is topped up from the stream
			// after it. At the end of the stream the tail alone is the new block.
			System.arraycopy(block, BLOCK_SIZE, block, 0, blockLastOverRead);
			red = streamRead(block, blockLastOverRead, BLOCK_SIZE + BLOCK_SIZE_OVERREAD - blockLastOverRead);
			red = Math.max(red, 0) + blockLastOverRead;
		} else {
			red = streamRead(block, 0, BLOCK_SIZE + BLOCK_SIZE_OVERREAD);
		}
		// With 2048-byte blocks: after 2148 bytes (2048 plus a 100-byte tail) are all consumed,
		// blockpos is 2148. The refill adds 2048 to pos and sets blockpos to 100, so the pointer
		// stays 2148. If nothing is read, the state is left unchanged.
		if (red > 0) {
			pos += blockLastRead;
			blockpos = blockpos > BLOCK_SIZE ? blockpos - BLOCK_SIZE : 0;
			if (red > BLOCK_SIZE) {
				blockLastOverRead = red - BLOCK_SIZE;
				blockLastRead = BLOCK_SIZE;
				red = BLOCK_SIZE;
			} else {
				blockLastOverRead = 0 ;
				blockLastRead = red;
			}
		}
		return red;
	}
	
	@Override
	final public synchronized int read(byte[] b, int offset, int length) throws IOException {		
		if (isClosed()) throw new IOException("closed");
		int leidos = 0;
		while (length > 0) {
			int toRead;
			if (blockpos < blockLastRead + blockLastOverRead) {
				toRead = Math.min(blockLastRead + blockLastOverRead - blockpos, length);
				System.arraycopy(block, blockpos, b, offset, toRead);
				leidos += toRead;
				offset += toRead;
				length -= toRead;
				blockpos += toRead;
			} else {
				int filled = fillBuffer();
				if (filled < 0) {
					length = 0;
					// Bytes already copied are returned; -1 is returned only when the stream ended
					// before any byte was copied.
					if (leidos == 0) leidos = - 1;
					break;
				}
			}
		}
		return leidos;
	}
	
	@Override
	final public int read(byte[] b) throws IOException {
	    return read(b, 0, b.length); 
	}
	
	@Override
	final public synchronized void reset() throws IOException {
		throw new IOException("Unexpected");
	}
	
	private long doSkip(long n) throws IOException {
		// The buffered tail plus n must end on a block boundary, because afterwards pos has to
		// name a block start.
		if ((blockLastOverRead + n) % BLOCK_SIZE != 0)
			throw new RuntimeException("Unexpected");
		long skiped = 0;
		long red;
		do {
			red = stream.skip(n - skiped);
			if (red <= 0 ) break;
			// The buffered block and its tail are folded into pos on the first pass and then
			// cleared.
			pos += blockLastOverRead + red + blockLastRead;
			blockLastRead = 0;
			blockLastOverRead = 0;
			skiped += red;
		} while (skiped != n);
		return skiped;
	}
	
	@Override
	final public synchronized long skip(long n) throws IOException {
		if (blockLastRead + blockLastOverRead < blockpos) throw new RuntimeException("Unexpected");
		long skiped = 0;
		int remain  = blockLastRead + blockLastOverRead - blockpos;
		int filled;
		if (n <= remain) {
			blockpos += n;
			skiped = n;
		} else {
			long fromBlockStart = n;
			// From here on the skip is measured from the start of the current block, because
			// blockpos is folded into fromBlockStart.
			skiped -= blockpos;
			fromBlockStart += blockpos;
			blockpos = 0;
			long pastBlock = fromBlockStart - blockLastRead;
			skiped += blockLastRead;
			// With 2048-byte blocks, blockpos 48, a full block and a 100-byte tail, skip(5000)
			// gives pastBlock 3000. One block is skipped as 1948 stream bytes, since the tail
			// covers the rest, and pos becomes 4096. The refill then sets blockpos to 952, so the
			// pointer moves from 48 to 5048.
			long blocks = pastBlock / BLOCK_SIZE;
			if (blocks > 0) {
				long streamSkipped, ts = BLOCK_SIZE * blocks - blockLastOverRead;
				streamSkipped = doSkip(ts);
				if (streamSkipped != ts) {
					return skiped + streamSkipped;
				}
				pastBlock -= (BLOCK_SIZE * blocks);
				skiped += (BLOCK_SIZE * blocks);
			}
			filled = fillBuffer();
			if (filled <= 0) {
				return skiped;
			} else {
				// pastBlock is the offset inside the newly filled block. It is capped when the stream
				// ends early, so the returned count can be short.
				if (filled >= pastBlock) filled = (int) pastBlock;
				blockpos = filled;
				skiped += blockpos;
			}
		}
		return skiped;
	}
	
	public abstract String getEncodedPath();

	public abstract boolean isNetworkStream();

	public abstract SMBFileroot getRootFileroot();
	
	public abstract long length();
	
	public final synchronized void seek(long scanOffset) throws IOException {
		if (scanOffset < pos) {
			// A backward target reopens the stream at the start of the block that holds it. With
			// 2048-byte blocks, a target of 5000 reopens at 4096.
			this.resetStream((scanOffset / BLOCK_SIZE) * BLOCK_SIZE);
		}
		// Clearing blockpos measures the skip from pos, the block start, so seeking to 5000 from
		// pos 4096 skips 904.
		this.blockpos = 0;
		long seek = scanOffset - pos;
		final long res = this.skip(seek);
		if (seek != res)
			throw new IOException("Unable seek seeked="+res+" of "+seek+" size="+length()+" file="+getEncodedPath()+" scanOffset="+scanOffset); 
	}
	
	public final long getFilePointer() {
		return pos + blockpos;
	}
	
	public abstract String getName();
	
	abstract protected boolean isClosed();
	
	/**
	 * Unlike doSkip, this leaves the buffer state untouched and throws if the stream ends before n
	 * bytes are skipped.
	 */
	protected static void forceStreamSkip(InputStream stream, long n) throws IOException {
		long skiped = 0;
		long red;
		do {
			red = stream.skip(n - skiped);
			if (red <= 0 ) break;
			skiped += red;
		} while (skiped != n);
		if (skiped != n) throw new IOException("Unable seek");
	}
	
	/**
	 * Bytes are assembled in the platform's native order: the first byte is most significant on
	 * big-endian hardware and least significant otherwise. The short variant keeps only the low 16
	 * bits.
	 */
	private long readLocalEndian(int nBytes) throws IOException {
		long v = 0, r;
		int i;
		if (IS_BIG_ENDIAN) {
			for (i = 0; i < nBytes; i++) {
				v <<= 8;
				// read() returns -1 at end of stream, which ends the value.
				r = read();
				if (r < 0) throw new EOFException();
				v |= r;
			}
		} else {
			for (i = 0; i < nBytes; i++) {
				r = read();
				if (r < 0) throw new EOFException();
				r = r << (i << 3);
				v |= r;
			}			
		}
		return v;
	}
	
	public short readShortLE() throws IOException {
		return (short)(readLocalEndian(2) & 0xFFFF);
	}

	public int readIntLE() throws IOException {
		return (int)readLocalEndian(4);
	}

	public long readLongLE() throws IOException {
		return readLocalEndian(8);
	}

	public abstract RandomInputStream clonar() throws IOException;
}
