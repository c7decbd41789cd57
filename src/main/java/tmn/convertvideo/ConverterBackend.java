package tmn.convertvideo;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/**
 * Saves the sound of a video as an MP3 file with FFmpeg's libraries. kbit 0 copies the audio
 * stream as it is, any other value re-encodes it to MP3 at that many Kbit/s.
 */
public class ConverterBackend {

	public interface updatehandle {
		void progress(float progress);
	}

	private updatehandle handler;

	private volatile boolean converting = false;

	private volatile boolean abort = false;

	public void setUpdateHandler(updatehandle handler) {
		this.handler = handler;
	}

	public boolean isConvertingProgress() {
		return converting;
	}

	public void doAbort() {
		abort = true;
	}

	/**
	 * Returns 0 on success, else the code of the step that failed: -1 the input can't be opened,
	 * -9 it has no audio stream, -7 the output can't be opened, -13 encoding fails, -12 writing a
	 * packet fails, -14 aborted.
	 */
	public int convert(String input, String output, int kbit) {
		abort = false;
		converting = true;
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(input);
		FFmpegFrameRecorder recorder = null;
		try {
			try {
				grabber.start();
			} catch (Exception e) {
				return -1;
			}
			if (!grabber.hasAudio()) {
				return -9;
			}
			long length = grabber.getLengthInTime();
			recorder = new FFmpegFrameRecorder(output, grabber.getAudioChannels());
			recorder.setFormat("mp3");
			try {
				if (kbit == 0) {
					recorder.start(grabber.getFormatContext());
				} else {
					recorder.setAudioCodec(avcodec.AV_CODEC_ID_MP3);
					recorder.setAudioBitrate(kbit * 1000);
					recorder.setSampleRate(grabber.getSampleRate());
					recorder.start();
				}
			} catch (Exception e) {
				return -7;
			}
			if (kbit == 0) {
				int audio = grabber.getAudioStream();
				AVRational tb = grabber.getFormatContext().streams(audio).time_base();
				AVPacket pkt;
				try {
					while ((pkt = grabber.grabPacket()) != null) {
						if (abort) {
							return -14;
						}
						if (pkt.stream_index() == audio) {
							progress(length, (long) (pkt.pts() * avutil.av_q2d(tb) * 1000000));
							if (!recorder.recordPacket(pkt)) {
								return -12;
							}
						}
					}
				} catch (Exception e) {
					return -12;
				}
			} else {
				Frame frame;
				try {
					while ((frame = grabber.grabSamples()) != null) {
						if (abort) {
							return -14;
						}
						progress(length, frame.timestamp);
						recorder.record(frame);
					}
				} catch (Exception e) {
					return -13;
				}
			}
			try {
				recorder.stop();
			} catch (Exception e) {
				return -12;
			}
			progress(1, 1);
			return 0;
		} finally {
			close(recorder, grabber);
			converting = false;
		}
	}

	private void progress(long length, long position) {
		if (handler != null && length > 0) {
			handler.progress(Math.max(0, Math.min(1, (float) position / length)));
		}
	}

	private void close(FFmpegFrameRecorder recorder, FFmpegFrameGrabber grabber) {
		try {
			if (recorder != null) {
				recorder.release();
			}
			grabber.release();
		} catch (Exception e) {
		}
	}
}
