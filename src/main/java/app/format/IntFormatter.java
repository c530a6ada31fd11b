package app.format;

/**
 * Names and tags for int-coded values.
 */
public final class IntFormatter {

    private IntFormatter() {
    }

    /**
     * Proximity code 1..4 as a name.
     */
    public static String format(int proximityCode) {
        switch (proximityCode) {
            case 1:
                return "Unknown";
            case 2:
                return "Immediate";
            case 3:
                return "Near";
            case 4:
                return "Far";
            default:
                return String.valueOf(proximityCode);
        }
    }

    public static String formatStatus(int status) {
        return "status(" + status + ")";
    }

    /**
     * Region kind as a label: 1 standard, 2 other, 3 group, 4 measuring, 5 cloud, 6 cloud announce.
     */
    public static String toLabel(int kind) {
        switch (kind) {
            case 1:
                return "STD";
            case 2:
                return "OTHER";
            case 3:
                return "GROUP";
            case 4:
                return "MEASURING";
            case 5:
                return "CLOUD";
            case 6:
                return "CLOUD_ANNOUNCE";
            default:
                return String.valueOf(kind);
        }
    }

    /**
     * The region type as the third ':' part of a region identifier; BeaconRegion.typeFromString
     * reads it back (1 "0", 2 "1", 3 "20", 4 "21", 5 "100", 6 "101").
     */
    public static String toTag(int type) {
        switch (type) {
            case 1:
                return "0";
            case 2:
                return "1";
            case 3:
                return "20";
            case 4:
                return "21";
            case 5:
                return "100";
            case 6:
                return "101";
            default:
                return "0";
        }
    }
}
