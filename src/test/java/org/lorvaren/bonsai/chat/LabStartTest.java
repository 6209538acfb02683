package org.lorvaren.bonsai.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LabStartTest {
  @Test
  public void aListedPhoneOpensOnTheLabEngineUntilTheFullCheckDecides() throws Exception {
    // The lab's first engine for this phone passes the spot check but garbles text past ASCII.
    ShadowBuild.setModel("Pixel 8");
    Phone phone = new Phone();
    phone.placeModel();
    phone.start();
    phone.pump(phone::ready);
    assertTrue(phone.status(), phone.status().startsWith("gpu:tq1, "));
    assertTrue(phone.status(), phone.status().contains("checking it on every fixture in the background"));
    // A rotation: the recreated screen is the one that shows what the check decides.
    phone.chat.recreate();
    // The system starts TuneService, whose verified choice chat adopts.
    phone.live(() -> AppFiles.choice(phone.app).exists() && phone.ready() && !phone.status().contains("checking"));
    JSONObject report = new JSONObject(AppFiles.read(AppFiles.choice(phone.app)));
    JSONObject choice = report.getJSONObject("choice");
    assertTrue(phone.status(), phone.status().startsWith(
        choice.getString("decode_engine") + ":" + choice.getString("decode_variant") + ", "));
    JSONObject lab = report.getJSONArray("candidates").getJSONObject(0);
    assertEquals("gpu", lab.getString("engine"));
    assertFalse(lab.getBoolean("exact_all"));
  }
}
