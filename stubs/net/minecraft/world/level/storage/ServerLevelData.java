// Stand-in for Minecraft's ServerLevelData: the server's level data, with weather timers and clocks.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends WritableLevelData {
    void setThundering(boolean thundering);

    int getRainTime();

    void setRainTime(int time);

    void setThunderTime(int time);

    int getThunderTime();

    int getClearWeatherTime();

    void setClearWeatherTime(int time);

    void setGameTime(long time);

    void setDayTime(long time);
}
