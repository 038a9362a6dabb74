// Stand-in for Minecraft's ProfilerFiller: the profiler handed to reload listeners (records nothing here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String name);

    void pop();
}
