/*
 * Holds one AB beacon as public fields: a scenario ID, an x/y position, a mugen flag and a
 * Timestamp, plus a text form for logs.
 */
package app.bridge;

import app.geo.Timestamp;

/**
 * AB ビーコン を表すエンティティーです。
 */
public final class AbBeacon extends BaseEntity {
    public AbBeacon() {
        super();
    }

    /**
     * シナリオID, X座標, Y座標, 無限ビーコンか否か, 付随情報 を指定して、ABビーコンインスタンスを生成します。
     * 負の値が指定された場合は IllegalArgumentException を送出します。
     */
    public AbBeacon(int scenarioID, int positionX, int positionY, boolean mugen, Timestamp scenario) {
        // Zero passes this check and only negative values are rejected; the Timestamp is not
        // checked, so null is accepted.
        if (scenarioID < 0 || positionX < 0 || positionY < 0) {
            throw new IllegalArgumentException("bad params.");
        }

        this.scenarioId = scenarioID;
        this.positionX = positionX;
        this.positionY = positionY;
        this.mugen = mugen;
        this.scenario = scenario;
    }

    @Override
    public String toString() {
        // For example, ID 3 at (10,20) with mugen set gives "AB(scenarioID:3,(10,20) mugen)".
        return String.format("AB(scenarioID:%d,(%d,%d)%s)", scenarioId, positionX, positionY, mugen ? " mugen" : "");
    }

    public int   scenarioId; // ABビーコン座標として利用されるシナリオID
    public int   positionX;	 // ABビーコン座標として利用される x 座標
    public int   positionY;	 // ABビーコン座標として利用される y 座標
    public boolean mugen;	 // 無限ビーコンであるか否か
    public Timestamp  scenario;
}
