/*
 * Stand-in for a sound card, not part of the game. This machine has no audio device, so Java
 * Sound finds no output line and MicroEmulator's MIDI player cannot open its synthesizer. This
 * provider offers one mixer whose source data lines take PCM and drop it at the pace of its
 * format. It is registered under META-INF/services and sits on the class path of the README's
 * start command and of the tests only.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "Drops PCM at its format's pace", "1") {
    };

    private static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        return MIXER;
    }

    /** What every line here shares: an open flag and no controls. */
    abstract static class SilentLine implements Line {
        volatile boolean open;

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls: " + control);
        }

        /**
         * Listeners are dropped in this stub, so no OPEN, CLOSE, START or STOP events are sent,
         * unlike Java Sound lines, which notify their listeners.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static final class SilentMixer extends SilentLine implements Mixer {
        private static final Line.Info SOURCE = new Line.Info(SourceDataLine.class);

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {SOURCE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return SOURCE.matches(info);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("only source data lines: " + info);
            }
            AudioFormat[] formats = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : new AudioFormat[0];
            return new SilentSourceDataLine(formats.length > 0 ? formats[0] : new AudioFormat(44100f, 16, 2, true, false));
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Always empty in this stub, even after getLine has handed out open lines, unlike Java
         * Sound mixers, which list their open source lines.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** Takes PCM and drops it, sleeping as long as the bytes would take to play. */
    static final class SilentSourceDataLine extends SilentLine implements SourceDataLine {
        private AudioFormat format;
        private int bufferSize;
        private volatile boolean running;
        private long framesPlayed;

        SilentSourceDataLine(AudioFormat format) {
            this.format = format;
        }

        public Line.Info getLineInfo() {
            return new DataLine.Info(SourceDataLine.class, format);
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize() / 2;
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public void open() {
            open(format);
        }

        public void close() {
            running = false;
            super.close();
        }

        public int write(byte[] b, int off, int len) {
            // In this stub a length that is not a whole number of frames is cut down to whole
            // frames, and off and b are ignored. Java Sound instead throws
            // IllegalArgumentException for a partial frame.
            int frames = len / format.getFrameSize();
            long nanos = (long) (frames * 1e9 / format.getFrameRate());
            try {
                Thread.sleep(nanos / 1000000L, (int) (nanos % 1000000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            framesPlayed += frames;
            return frames * format.getFrameSize();
        }

        /**
         * Empty in this stub, while Java Sound's drain blocks until queued data has played; here
         * nothing is queued, because write already waits for the play time.
         */
        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        /**
         * In this stub this always reports the full buffer as free, while Java Sound reports how
         * many bytes can be written without blocking.
         */
        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) framesPlayed;
        }

        public long getLongFramePosition() {
            return framesPlayed;
        }

        public long getMicrosecondPosition() {
            return (long) (framesPlayed * 1000000L / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
