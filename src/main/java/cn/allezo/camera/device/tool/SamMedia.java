/*
 * Decodes camera streams with Android MediaCodec. initVideo sets up an H.264 decoder that renders
 * straight to a Surface, and initAudio sets up a mono 8 kHz AAC decoder. Each OnEncodeVideo or
 * OnEncodeAudio call feeds one chunk in, waiting as long as needed for an input buffer, then
 * drains whatever output is ready without waiting. Video frames go to the Surface, while decoded
 * audio is copied out and handed to a static AudioCallBack shared by all instances. releaseVideo
 * stops and frees both decoders, after which both feed methods return at once.
 */
package cn.allezo.camera.device.tool;

import android.annotation.SuppressLint;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SamMedia {
	
	private int buf_size;
	private int audio_num;
	private long first_time;
	/**
	 * Set by the first audio call, which queues the two-byte decoder setup instead of its own
	 * data; nothing here clears it again.
	 */
	private boolean flag;
	private AudioTrack mAudioTrack;
	private String tag = "SamMedia";
	private MediaCodec mediaCodec = null;// 视频
	private MediaCodec AudioCodec = null;// 音频
	private Surface mSurface = null;// 显示控件
	private int mPrimePlaySize = 0;
	private int mPlayOffset = 0;
	/**
	 * Becomes true once any decoded audio has been produced.
	 */
	private static boolean START_AUDIO ;
	/**
	 * Static, so the receiver set last is used by every instance.
	 */
	private static AudioCallBack mAudioCallBack;
	
	/**
	 * 初始化视频解码
	 * @param surface
	 * 显示控件
	 * @param width
	 * 视频宽
	 * @param height
	 * 视频高
	 * @param spsPps
	 * 视频配置数据，为null时使用预设数据
	 * @param spsPpsLen
	 * 无配置数据时选用的预设序号
	 * @return
	 * 1--成功 -1--失败
	 */
	@SuppressLint("NewApi")
	public int initVideo(Surface surface,int width,int height,byte[] spsPps,int spsPpsLen){
		mSurface = surface;
		// 创建Video解码器
		try {
			// The IOException is rethrown unchecked, so initVideo needs no throws clause.
			mediaCodec = MediaCodec.createDecoderByType("video/avc");
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(
				MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		// 12 << 20 gives 12,582,912 bits per second; frame rate and I-frame interval are both set
		// to 30.
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 12 << 20);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 30);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		// Without caller data, spsPpsLen 0, 1 or 2 picks a built-in table of 23, 22 or 21 bytes.
		if (spsPps == null) {
			switch (spsPpsLen) {
			case 0:
				spsPps = new byte[23];
				spsPps[3] = 1;
				spsPps[4] = 0x67;
				spsPps[5] = 100;
				spsPps[7] = 40;
				spsPps[8] = (byte) 0xac;
				spsPps[9] = (byte) 0xe8;
				spsPps[10] = 7;
				spsPps[11] = (byte) 0x80;
				spsPps[12] = 34;
				spsPps[13] = 126;
				spsPps[14] = 84;
				spsPps[15] = (byte) 0x00;
				spsPps[16] = 0x00;
				spsPps[17] = 0x00;
				spsPps[18] = 1;
				spsPps[19] = (byte) 0x68;
				spsPps[20] = (byte) 0xee;
				spsPps[21] = (byte) 0x3c;
				spsPps[22] = 48;
				break;
			case 1:
				spsPps = new byte[22];
				spsPps[3] = 1;
				spsPps[4] = 0x67;
				spsPps[5] = 100;
				spsPps[7] = 40;
				spsPps[8] = (byte) 0xac;
				spsPps[9] = (byte) 0xe8;
				spsPps[10] = 5;
				spsPps[11] = 0x00;
				spsPps[12] = 91;
				spsPps[13] = (byte) 0x90;
				spsPps[14] = 0x00;
				spsPps[15] = 0x00;
				spsPps[16] = 0x00;
				spsPps[17] = 1;
				spsPps[18] = (byte) 0x68;
				spsPps[19] = (byte) 0xee;
				spsPps[20] = (byte) 0x3c;
				spsPps[21] = 48;
				break;
			case 2:
				spsPps = new byte[21];
				spsPps[3] = 1;
				spsPps[4] = 0x67;
				spsPps[5] = 100;
				spsPps[7] = 30;
				spsPps[8] = (byte) 0xac;
				spsPps[9] = (byte) 0xe8;
				spsPps[10] = 13;
				spsPps[11] = 0x43;
				spsPps[12] = (byte) 0xd9;
				spsPps[13] = 0x00;
				spsPps[14] = 0x00;
				spsPps[15] = 0x00;
				spsPps[16] = 1;
				spsPps[17] = 0x68;
				spsPps[18] = (byte) 0xee;
				spsPps[19] = (byte) 0x3c;
				spsPps[20] = (byte) 0x30;
				break;
			default:
				break;
			}
		}
		// The chosen bytes become the codec's csd-0 setup buffer.
		mediaFormat.setByteBuffer("csd-0",ByteBuffer.wrap(spsPps));
		// With no Surface the decoder is created but not configured, and -1 is returned. Otherwise
		// decoded frames render to the Surface.
		if (mSurface != null) {
			mediaCodec.configure(mediaFormat, mSurface, null, 0);
		} else {
			return -1;
		}
		mediaCodec.start();
		return 1;
	}
	/**
	 * 初始化音频解码
	 */
	@SuppressLint("NewApi")
	public void initAudio(){
		try {
			AudioCodec = MediaCodec.createDecoderByType("audio/mp4a-latm");
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
		
		MediaFormat mediaFormat = new MediaFormat();
		mediaFormat.setString(MediaFormat.KEY_MIME,"audio/mp4a-latm");
		mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
		mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
		// 32 << 10 gives 32,768 bits per second.
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 32 << 10);
		mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
		
		// No Surface is given, so decoded audio stays in output buffers for OnEncodeAudio to copy.
		AudioCodec.configure(mediaFormat, null, null, 0);
		AudioCodec.start();
	}
	
	/**
	 * Stops and frees the audio decoder too. After this, both OnEncodeVideo and OnEncodeAudio
	 * return at once until the init methods run again.
	 */
	@SuppressLint("NewApi")
	public void releaseVideo(){
		// 释放解码器
		if (mediaCodec!=null) {
			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec = null;
		}
		if (AudioCodec!=null) {
			AudioCodec.stop();
			AudioCodec.release();
			AudioCodec = null;
		}
	}
	
	/**
	 * Feeds len bytes of H.264 with presentation time 0. If len exceeds the input buffer, put
	 * throws and the catch below drops the frame.
	 */
	@SuppressLint("NewApi")
	public void OnEncodeVideo(byte[] data,int len){
		if(mediaCodec == null)
			return;
		try {
			ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
		
			// A timeout of -1 blocks until an input buffer frees up.
			int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
			if (inputBufferIndex >= 0) {
				
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				
				inputBuffer.clear();
				inputBuffer.put(data, 0, len);
				mediaCodec.queueInputBuffer(inputBufferIndex, 0, len, 0, 0);
			}
			MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
			// 解码后
			int outputBufferIndex = mediaCodec.dequeueOutputBuffer(mBufferInfo,
					0);
			// Drains every output buffer ready now. A negative index, such as no output yet or a
			// format change, ends the loop until the next call.
			while (outputBufferIndex >= 0) {
				mediaCodec.releaseOutputBuffer(outputBufferIndex, true); // 此处为true，则直接显示出来
				// 到surface上了
				outputBufferIndex = mediaCodec.dequeueOutputBuffer(mBufferInfo,
						0);
			}
		} catch (Exception e) {
			// 解码出错时丢弃该帧
		}
	}
	
	/**
	 * Feeds one encoded audio chunk and passes each decoded buffer, copied into a new array, to
	 * the callback.
	 */
	@SuppressLint("NewApi")
	public void OnEncodeAudio(byte[] data){
		if(AudioCodec == null)
			return;
		byte[]  mSampleBuf = null;
		try {
            ByteBuffer[] inputBuffers = AudioCodec.getInputBuffers();
            // Output buffers are fetched before dequeueing, so the indexes returned below refer to
            // this array.
            ByteBuffer[] outputBuffers = AudioCodec.getOutputBuffers();
            
            int inputBufferIndex = AudioCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.clear();
                if (flag) {
                		inputBuffer.put(data);
                }else{
                	// 首帧送入AAC解码配置数据
                	byte[] audio = {0x15,(byte) 0x88};
                	inputBuffer.put(audio);
                	flag =true;
                }
                // The queued length is the position after put, which is the bytes written: 2 for
                // the setup call, data.length otherwise.
                AudioCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), 0, 0);
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = AudioCodec.dequeueOutputBuffer(bufferInfo, 0);
            
            while(outputBufferIndex >= 0) {
            		ByteBuffer buf = outputBuffers[outputBufferIndex];
            		// Copies bufferInfo.size bytes starting at position 0; a 2048-byte result
            		// yields a 2048-byte array.
            		buf.position(0);
            		mSampleBuf = new byte[bufferInfo.size];
            		buf.get(mSampleBuf);
            		
            		if(mAudioCallBack != null){
            			mAudioCallBack.AudioData(mSampleBuf);
            		}
            		
            		START_AUDIO = true;
	                // false releases without rendering, since this decoder has no Surface.
	                AudioCodec.releaseOutputBuffer(outputBufferIndex, false);
	                outputBufferIndex =AudioCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        }catch (Exception e) {
        		// 解码出错时丢弃该帧
        }
	}
	
    /**
     * Reads four bytes little-endian, masking each to drop sign extension; bytes 0x01, 0x02, 0x00,
     * 0x00 at offset give 513. offset + 3 must lie inside the array.
     */
    private int bytesToInt(byte[] bytes, int offset) {
		int value = bytes[offset] & 0x000000FF
				| ((bytes[offset + 1] << 8) & 0x0000FF00)
				| ((bytes[offset + 2] << 16) & 0x00FF0000)
				| ((bytes[offset + 3] << 24) & 0xFF000000);

		return value;
	}
    
    public static void setAudioCallBack(AudioCallBack call){
    		mAudioCallBack = call;
    }

    // 不声明受检异常地抛出原异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    		throw (T) thrown;
    }
    
    /**
     * Receives each decoded audio buffer from OnEncodeAudio, on the thread that called it.
     */
    public interface AudioCallBack{
    		void AudioData(byte[] audio);
    }
    
}
