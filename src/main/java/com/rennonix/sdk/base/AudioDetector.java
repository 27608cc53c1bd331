/*
 * Start builds an 8 kHz mono 16-bit AudioRecord and starts a worker thread that owns it. The
 * worker reads a buffer, turns its mean squared sample into decibels, posts the value to the
 * handler and sleeps, looping while the shared volatile flag holds. Stop clears the flag,
 * interrupts the worker and waits for it to stop and release the recorder.
 */
package com.rennonix.sdk.base;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Noise meter: records from the microphone on its own thread and, about every 100 ms, sends the
 * level in dB (10·log10 of the mean squared sample, 0 for silence) as message 1 to the handler.
 */
public class AudioDetector {
    /**
     * Used for both the minimum-buffer query and the recorder; at 8000 Hz a buffer of N samples
     * covers N/8 ms of audio.
     */
    private static final int SAMPLE_RATE_IN_HZ = 8000;
    private static final int INTERVAL_MS = 100;

    private final YiUSDKMsgHandler m_handler;
    /**
     * Volatile because Start and Stop write it on the caller's thread while the worker polls it on
     * each pass.
     */
    private volatile boolean m_bRunning = false;
    private Thread m_thread = null;

    public AudioDetector(YiUSDKMsgHandler handler)
    {
        m_handler = handler;
    }

    public void Start()
    {
        // A second Start while running does nothing, so at most one recorder and one worker exist
        // at a time.
        if (m_bRunning)
        {
            return;
        }

        // The minimum size comes back in bytes, but it is also used below as the array length and
        // read count, so each read asks for that many samples.
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Set before the thread starts so the loop's first check sees true.
        m_bRunning = true;
        m_thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                audioRecord.startRecording();
                short[] buffer = new short[bufferSize];
                while (m_bRunning)
                {
                    int read = audioRecord.read(buffer, 0, bufferSize);
                    double sum = 0;
                    for (int i = 0; i < read; i++)
                    {
                        sum += (double) buffer[i] * buffer[i];
                    }
                    // A read of zero or a negative count skips the sum and gives mean 0.
                    double mean = read > 0 ? sum / read : 0;
                    // Example: samples all at ±1000 give mean 1,000,000 and 60 dB, and full scale
                    // (32767) gives about 90.3 dB; mean 0 reports 0 instead of negative infinity.
                    double dB = mean > 0 ? 10 * Math.log10(mean) : 0;
                    m_handler.obtainMessage(1, dB).sendToTarget();
                    try
                    {
                        Thread.sleep(INTERVAL_MS);
                    }
                    catch (InterruptedException e)
                    {
                        // The interrupt from Stop ends the sleep early, so the thread exits
                        // without waiting out the interval.
                        break;
                    }
                }
                // Stop and release run on the worker after its last read, so the recorder is never
                // freed mid-read.
                audioRecord.stop();
                audioRecord.release();
            }
        });
        m_thread.start();
    }

    public void Stop()
    {
        m_bRunning = false;
        if (m_thread != null)
        {
            m_thread.interrupt();
            try
            {
                // Blocks the caller until the recorder is released, so a following Start gets a
                // fresh one.
                m_thread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            m_thread = null;
        }
    }
};
