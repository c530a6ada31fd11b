package app.beacon;

/**
 * Marks the per-device result a scan session reports to its ScanListener.
 */
public interface ScanResultView {
}
