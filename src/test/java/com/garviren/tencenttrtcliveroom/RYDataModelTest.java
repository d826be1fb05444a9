/*
 * Tests RYDataModel's integer maps at and just past their ends. Room status 0 to 3 passes through,
 * and 4 or -1 gives -1. Reverb modes 0 to 7 map to TXVoiceReverbType by ordinal, and 8 or -1 give
 * null. Voice changers 0 and 11 map to their types, and 12 gives null. Beauty styles 0 and 1 pass
 * through, and 2 gives -1.
 */
package com.garviren.tencenttrtcliveroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tencent.liteav.audio.TXAudioEffectManager.TXVoiceChangerType;
import com.tencent.liteav.audio.TXAudioEffectManager.TXVoiceReverbType;

import org.junit.Test;

public class RYDataModelTest {

    private final RYDataModel dataModel = new RYDataModel();

    @Test
    public void roomStatusPassesZeroToThreeAndOtherwiseAnswersMinusOne() {
        for (int status = 0; status <= 3; status++) {
            assertEquals(status, dataModel.jsLiveRoomLiveStatus(status));
        }
        assertEquals(-1, dataModel.jsLiveRoomLiveStatus(4));
        assertEquals(-1, dataModel.jsLiveRoomLiveStatus(-1));
    }

    @Test
    public void codeMapsAtTheirEdges() {
        for (int mode = 0; mode <= 7; mode++) {
            assertEquals(TXVoiceReverbType.values()[mode], dataModel.txVoiceReverbType(mode));
        }
        assertNull(dataModel.txVoiceReverbType(8));
        assertNull(dataModel.txVoiceReverbType(-1));
        assertEquals(TXVoiceChangerType.TXLiveVoiceChangerType_0, dataModel.txVoiceChangeType(0));
        assertEquals(TXVoiceChangerType.TXLiveVoiceChangerType_11, dataModel.txVoiceChangeType(11));
        assertNull(dataModel.txVoiceChangeType(12));
        assertEquals(0, dataModel.txBeautyStyle(0));
        assertEquals(1, dataModel.txBeautyStyle(1));
        assertEquals(-1, dataModel.txBeautyStyle(2));
    }
}
