/*
 * Supplies one integer heartbeat code; HeartBeatInfoImpl implements it.
 */
package app.heartbeat;

public interface HeartBeatInfo {
    int getHeartBeatCode();
}
