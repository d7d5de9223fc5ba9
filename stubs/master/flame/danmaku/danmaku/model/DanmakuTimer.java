package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's DanmakuTimer: the timer handed to Callback.updateTimer
 * (the stand-in view never ticks it).
 */
public class DanmakuTimer {
}
