/*
 * Builds the pieces of an FTLV recording: a 20-byte tag for each audio or video frame, a 46-byte
 * file header and a trailing index of frame offsets and sizes. Each buildFrameTag call appends an
 * index entry and advances the shared offset, audio byte count and video duration, so
 * buildFileHeader and buildIndex must come after the last frame. Frame data starts at byte 512,
 * and the index follows the data.
 */
package app.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 将视频数据生成为ftlv文件
 */
public class FtlvWriter {
	/**
	 * 生成ftlv文件可分为头部和索引两部分 header字段用来记录头部的相关信息，包括帧率，比特率等
	 * entries索引用来记录每个音视频帧的偏移量和大小
	 */
	public FtlvHeader header;
	/**
	 * One entry per frame, in call order; buildIndex writes them unchanged.
	 */
	public List<IndexEntry> entries = new ArrayList<IndexEntry>();
	// 记录偏移量
	public int offset;
	// videoFrameRate，每秒的视频帧数
	public int fps = 20;
	// 写入头部的采样率
	public int dataRate;
	// 每帧时长，单位为微秒
	public int frameDurationUs;
	// 流编号，fileType为3时作为标识的第四个字符
	public int streamId;
	// 用来存储音频数据大小
	public int audioBytes = 0;
	// 索引部分的前缀
	public static byte[] PREFIX = new byte[] { (byte) 0xA5, 0, 0, 0, 0, 0, 0,
			0 };

	/**
	 * Set to 3 before buildFileHeader to replace the last magic letter with the char of streamId.
	 */
	public int fileType = 0;

	/**
	 * Takes the frame duration directly, leaving fps at its default of 20.
	 */
	public FtlvWriter(int streamId, int dataRate, int frameDurationUs,
			boolean fixed) {
		this.streamId = streamId;
		this.dataRate = dataRate;
		this.frameDurationUs = frameDurationUs;

		header = new FtlvHeader();
		header.typeCode = 0x01;
		header.dataOffset = 512;
		header.sampleRate = this.dataRate;
		header.microSecPerFrame = this.frameDurationUs;
		offset = 512;
	}

	public FtlvWriter(int streamId, int dataRate, int fps) {
		this.streamId = streamId;
		this.fps = fps;
		this.dataRate = dataRate;
		// Integer division: 20 fps gives 50000 us, 30 fps gives 33333, and fps 0 throws
		// ArithmeticException.
		this.frameDurationUs = 1000000 / fps;
		header = new FtlvHeader();
		header.typeCode = 0x01;
		header.dataOffset = 512;
		header.sampleRate = this.dataRate;
		header.microSecPerFrame = this.frameDurationUs;
		offset = 512;
	}

	/**
	 * 构建每帧的标签data长度必须为20
	 * 
	 * @param duration
	 *            帧时长
	 * @param dataSize
	 *            帧大小
	 * @param paddingSize
	 *            数据后的填充大小
	 */
	public byte[] buildFrameTag(FrameType type, int duration, int dataSize,
			int paddingSize) {
		ByteBuffer bb = null;
		byte[] reserved = new byte[3];
		byte[] padding = new byte[8];
		byte typeCode = type.code;
		// Only video frames add to the playing time; audio frames add data plus padding to
		// audioBytes, which buildFileHeader subtracts to get videoBytes.
		if (type == FrameType.Video)

			header.durationMicros += duration;
		else
			audioBytes = audioBytes + dataSize + paddingSize;
		IndexEntry entry = new IndexEntry();
		entry.offset = offset;
		entry.size = dataSize;
		entries.add(entry);

		// The next frame's index offset is this one's plus its data and padding sizes.
		offset += dataSize + paddingSize;

		// Little-endian tag: 1 type byte, 3 reserved, 4 size, 4 duration, 8 zero bytes, 20 in all.
		bb = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(typeCode);
		bb.put(reserved);
		bb.putInt(dataSize);
		bb.putInt(duration);
		bb.put(padding);
		return bb.array();
	}

	/**
	 * 构建整体录像文件的头部
	 */
	public byte[] buildFileHeader() {
		// 8 bytes per entry plus the 8-byte prefix, so 3 frames give 32; with offset 10512 and
		// 2000 audio bytes, videoBytes is 8000 and fileSize is 10544.
		int indexBytes = entries.size() * 8 + 8;
		int videoBytes = offset - 512 - audioBytes;
		int fileSize = offset + indexBytes;
		if (fileType == 3)
			header.magic = new char[] { 'F', 'T', 'L', (char) streamId };

		header.fileSize = fileSize;
		header.videoBytes = videoBytes;
		header.audioBytes = audioBytes;
		header.indexBytes = indexBytes;
		return header.toBytes();
	}

	public byte[] buildIndex() {
		ByteBuffer bb = ByteBuffer.allocate(entries.size() * 2 * 4 + 8)
				.order(ByteOrder.LITTLE_ENDIAN);
		bb.put(PREFIX);
		for (IndexEntry entry : entries) {
			bb.put(entry.toBytes());
		}
		return bb.array();
	}
	/**
	 * 每帧的索引
	 *
	 */
	public class IndexEntry {
		public int offset;
		public int size;

		public byte[] toBytes() {
			ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(offset);
			bb.putInt(size);
			return bb.array();
		}
	}

	public enum FrameType {
		/**
		 * The type byte written first in each frame tag.
		 */
		Audio(((byte) 0x11)), Video(((byte) 0x22));

		public byte code;

		FrameType(byte code) {
			this.code = code;
		}
	}

	public class FtlvHeader {
		public char[] magic = new char[] { 'F', 'T', 'L', 'V' };
		public byte typeCode;
		public byte[] reserved = new byte[3];
		public int fileSize;
		public int dataOffset;
		public int videoBytes;
		public int audioBytes;
		public int indexBytes;
		public byte[] padding = new byte[8];
		public int microSecPerFrame;// avgFrameDuration
		public int sampleRate;
		public int durationMicros;

		/**
		 * 4 magic + 1 type + 3 reserved + five ints of 20 + 8 padding + two ints of 8 + a 2-byte
		 * duration makes 46.
		 */
		public byte[] toBytes() {
			ByteBuffer bb = ByteBuffer.allocate(46).order(
					ByteOrder.LITTLE_ENDIAN);
			bb.put(String.valueOf(magic).getBytes());

			bb.put(typeCode);
			bb.put(reserved);

			bb.putInt(fileSize);
			bb.putInt(dataOffset);
			bb.putInt(videoBytes);
			bb.putInt(audioBytes);
			bb.putInt(indexBytes);

			bb.put(padding);

			bb.putInt(microSecPerFrame);
			bb.putInt(sampleRate);

			// Duration is rounded up to whole seconds: 1,500,000 us becomes 2.
			bb.putShort((short) Math.ceil(durationMicros / 1000000.0));
			return bb.array();
		}
	}
}
