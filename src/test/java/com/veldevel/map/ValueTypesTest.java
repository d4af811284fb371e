/*
 * Checks two value helpers under Robolectric, which supplies a working android.os.Parcel.
 * PositionTag must come back unchanged after a Parcel round trip. StatusDescriptions must give
 * labels for known codes and plain decimal text for the rest, with navigation-state and move-error
 * names also carrying a hexadecimal suffix.
 */
package com.veldevel.map;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueTypesTest {

    @Test
    public void positionTagPassesThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new PositionTag(7, 12.5, -3.25, 1.5, "dock").writeToParcel(parcel, 0);
        // Rewinding is needed because writing leaves the position at the end, so createFromParcel
        // would read nothing.
        parcel.setDataPosition(0);

        PositionTag back = PositionTag.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(7, back.getId());
        assertEquals(12.5, back.getX(), 0);
        assertEquals(-3.25, back.getY(), 0);
        assertEquals("dock", back.getName());
        // The fourth constructor argument comes back through getRadians, not getName.
        assertEquals(1.5, back.getRadians(), 0);
    }

    @Test
    public void statusDescriptionsLabelCodesAndFallBackToNumbers() {
        assertEquals("open navigation", StatusDescriptions.msgTypeName(Msg.OPEN_NAVI));
        // Codes without a label come back as their decimal text.
        assertEquals("10", StatusDescriptions.msgTypeName(Msg.ARRIVE_TARGET));
        assertEquals("ok", StatusDescriptions.resultName(Msg.Result.RESULT_OK));
        assertEquals("timeout", StatusDescriptions.resultName(Msg.Result.RESULT_RES_TIMEOUT));
        assertEquals("-1011", StatusDescriptions.resultName(Msg.Result.APPLY_MAP_FAIL));
        assertEquals("connected", StatusDescriptions.connStateName(Msg.Result.CONNECTED));
        assertEquals("9999", StatusDescriptions.connStateName(Msg.Result.LOCK));
        assertEquals("navigation", StatusDescriptions.ctrlStateName(Msg.CtrlState.NAVIGATION));
        assertEquals("arrive  value(16):0x5", StatusDescriptions.naviStateName(Msg.NaviState.ARRIVE));
        // A code with no label leaves only the two spaces and the hex suffix, here 12 as 0xc.
        assertEquals("  value(16):0xc", StatusDescriptions.naviStateName(12));
        assertEquals("charging  value(16):0x99", StatusDescriptions.moveErrorName(Msg.MoveError.CHARGING));
    }
}
