/*
 * Declares the operations a page-facing player object exposes, grouped as play control, seek and
 * position, looping, volume and a play list addressed by index. Positions and seeks are in
 * milliseconds where the parameter says msec.
 */
package com.prisavo.wae.jsobject.Media;

/**
 * What a page can ask of a video player: its source and play list, playing, seeking, looping,
 * volume and position.
 */
public interface IPlayer {
    void start();

    void setDataSource(String url);

    void stop();

    void pause();

    void resume();

    void prepare();

    void prepareAsync();

    boolean isPlaying();

    boolean canPause();

    boolean canSeekBackward();

    boolean canSeekForward();

    int getCurrentPosition();

    int getDuration();

    int getCurrentIndex();

    int getTotalParts();

    boolean isLooping();

    void setLooping(boolean looping);

    int getBufferPercentage();

    int getVolume();

    int getMaxVolume();

    void turnUpVolume();

    void turnDownVolume();

    void seekTo(int msec);

    void setOnCompletionListener();

    void setOnErrorListener();

    void seekToWithPercentage(int ratio);

    String getPlayList();

    void play(int index);

    void addPlayItem(int position, String url);

    void appendPlayItem(String url);

    void exec(String... args);

    void release();
}
