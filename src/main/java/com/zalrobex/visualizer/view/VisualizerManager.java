package com.zalrobex.visualizer.view;

import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;

/**
 * Holds the one visualizer of the app: the audio-session Visualizer, its Equalizer, the view that
 * draws it and the audio manager.
 */
public class VisualizerManager {
    public static VisualizerManager mVisualizerUtil = new VisualizerManager();

    public Visualizer mVisualizer;
    public Equalizer mEqualizer;
    public VisualizerFullView mView;
    public AudioManager mAudioManager;
}
