package unnamed;

/**
 * Scans the local drives for the files of a backup set's categories.
 */
public interface ScanService {
}
