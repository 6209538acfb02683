/*
 * Runs the Batch dialog's second item, which measures batch sizes 1, 4, 16 and 44 and prints one
 * row per size. The plan it caches must then parse with BatchPlan.
 */
package org.lorvaren.bonsai.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvaren.bonsai.BatchPlan;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BatchMeasureTest {
  @Test
  public void measuringPrintsTheTableAndCachesThePlan() throws Exception {
    Phone phone = new Phone();
    phone.startDecided();
    phone.tap("Batch");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    phone.pump(() -> phone.transcript().contains("batch 44"));
    String table = phone.transcript();
    // Batch 1 is served serially on simd:tq2, and batch 4 is batched on whichever engine its row
    // names.
    assertTrue(table, table.matches("(?s)\nBatch benchmark .*\n  batch  1: .* serial simd:tq2\n"
        + "  batch  4: .* batched \\w+:\\w+\n  batch 16: .*\n  batch 44: .*\n"));
    BatchPlan.parse(AppFiles.read(AppFiles.batchChoice(phone.app)));
  }
}
