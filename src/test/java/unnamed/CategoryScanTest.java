package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralvotec.model.Category;
import com.ralvotec.model.CategoryInfo;
import com.ralvotec.model.QuotaImpact;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service side of the category scans the Categories panel runs: what a custom category
 * definition lets a scan find, and how a scan's quota impact tells files already in the backup
 * set from new ones.
 */
class CategoryScanTest {

    private static BackupServiceImpl service;
    private static Category notes;
    private static Category pics;

    @BeforeAll
    static void startService() throws Exception {
        Path dataDirectory = TestSupport.dataDirectory("category-scan", TestSupport.freePort(), TestSupport.freePort());
        Path samples = dataDirectory.resolveSibling("category-scan-samples");
        TestSupport.delete(samples);
        TestSupport.sample(samples.resolve("notes/note1.txt"), 1000);
        TestSupport.sample(samples.resolve("notes/note2.TXT"), 2000);
        TestSupport.sample(samples.resolve("notes/image.jpg"), 50);
        TestSupport.sample(samples.resolve("notes/sub/deep.txt"), 400);
        TestSupport.sample(samples.resolve("pics/a.jpg"), 300);
        TestSupport.sample(samples.resolve("pics/b/b.png"), 700);
        TestSupport.sample(samples.resolve("pics/raw/c.jpg"), 900);
        TestSupport.categoryDefinition(dataDirectory, "notes", "name=Notes\nbasefolder=" + samples.resolve("notes")
                + "\nfileextenssions=.txt,.md\nrecursive=0\n");
        TestSupport.categoryDefinition(dataDirectory, "pics", "name=Pics\nbasefolder=" + samples.resolve("pics")
                + "\nrecursive=1\nexclussions=raw\n");

        service = TestSupport.startServiceInProcess();
        notes = category(" * Notes (Custom)");
        pics = category(" * Pics (Custom)");
    }

    @Test
    void definitionKeysDecideWhatACategoryScanFinds() {
        QuotaImpact impact = service.scanCategories(Arrays.asList(notes, pics));

        // Notes: only the .txt files (in any case) directly in its folder; Pics: every file under
        // its folder but the excluded one.
        assertEquals(Arrays.asList("2 files 3000", "2 files 1000"),
                Arrays.asList(details(impact, notes), details(impact, pics)));
        assertEquals(4000, impact.getAddedSize() + impact.getPendingUploadSize());
    }

    @Test
    void scanCountsFilesAlreadyInTheBackupSetAsPendingUploadsAndOthersAsAdded() {
        service.scanCategories(Arrays.asList(pics));
        service.saveCategories(Arrays.asList(pics), true);

        QuotaImpact both = service.scanCategories(Arrays.asList(notes, pics));
        assertEquals(1000, both.getPendingUploadSize());
        assertEquals(3000, both.getAddedSize());

        // Without Pics its files leave the set; nothing of them was uploaded, so nothing is freed.
        QuotaImpact notesOnly = service.scanCategories(Arrays.asList(notes));
        assertEquals(0, notesOnly.getPendingUploadSize());
        assertEquals(3000, notesOnly.getAddedSize());
        assertEquals(0, notesOnly.getRemovedSize());
        assertEquals("0 files 0", details(notesOnly, pics));
    }

    private static String details(QuotaImpact impact, Category category) {
        List<CategoryInfo> infos = impact.getDetails().stream()
                .filter(info -> category.equals(info.getCategory())).collect(Collectors.toList());
        return infos.isEmpty() ? "0 files 0"
                : infos.get(0).getNumberOfResults() + " files " + infos.get(0).getTotalSize();
    }

    private static Category category(String name) {
        return service.getAvailableCategories().stream().filter(category -> name.equals(category.getName()))
                .findFirst().get();
    }
}
