/*
 * Checks two event rules without a service or a window: the marker carries the warning and failed
 * marks forward onto later events until a backup start clears them, and the dispatcher replays its
 * last event to a handler set later and keeps the later of two events as the one shown.
 */
package com.ralvotec.backup.localmessaging.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvotec.model.BackupEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules of the service's marker and the console's dispatcher that the events of the status
 * window rest on.
 */
class BackupEventRulesTest {

    @Test
    void markerKeepsTheWarningAndFailedMarksUntilABackupStartAndAStartThatFailsStaysFailed() {
        // The handler gets one entry per dispatch, so index n is the event of dispatch n + 1.
        List<BackupEvent> marked = new ArrayList<>();
        BackupEventMarker marker = new BackupEventMarker();
        marker.setHandler(marked::add);

        BackupEvent warning = new BackupEvent();
        warning.setMarkingWarningBackup(true);
        marker.dispatch(warning);
        // A plain no-operation event after the warning still comes out marked as warning, but not
        // as failed.
        marker.dispatch(BackupEvent.noOperation(null, 0, 0));
        assertTrue(marked.get(1).getMarkingWarningBackup());
        assertFalse(marked.get(1).getMarkingFailedBackup());

        BackupEvent failed = new BackupEvent();
        failed.setMarkingFailedBackup(true);
        marker.dispatch(failed);
        // Index 3 shows that both marks hold at once: the failure did not clear the earlier
        // warning mark.
        marker.dispatch(new BackupEvent());
        assertTrue(marked.get(3).getMarkingWarningBackup());
        assertTrue(marked.get(3).getMarkingFailedBackup());

        // Index 4 is the start itself, which already carries neither mark.
        marker.dispatch(BackupEvent.startBackup());
        assertFalse(marked.get(4).getMarkingWarningBackup());
        assertFalse(marked.get(4).getMarkingFailedBackup());

        // A start that itself carries the failed mark keeps it: index 6, the event after it, is
        // still failed.
        BackupEvent failedStart = BackupEvent.startBackup();
        failedStart.setMarkingFailedBackup(true);
        marker.dispatch(failedStart);
        marker.dispatch(new BackupEvent());
        assertTrue(marked.get(6).getMarkingFailedBackup());
    }

    @Test
    void dispatcherReplaysTheLastEventToANewHandlerAsCached() {
        BackupEventDispatcher dispatcher = new BackupEventDispatcher();
        BackupEvent event = BackupEvent.startBackup();
        // The event is dispatched before any handler exists, so only the replay in setHandler can
        // deliver it.
        dispatcher.dispatch(event);

        List<BackupEvent> shown = new ArrayList<>();
        dispatcher.setHandler(shown::add);
        assertEquals(1, shown.size());
        assertSame(event, shown.get(0));
        assertTrue(shown.get(0).getCached());
    }

    @Test
    void dispatcherKeepsTheLaterOfTwoEventsMadeAtOnceWhicheverArrivesFirst() {
        BackupEventDispatcher dispatcher = new BackupEventDispatcher();
        List<BackupEvent> shown = new ArrayList<>();
        dispatcher.setHandler(shown::add);
        BackupEvent running = BackupEvent.startBackup();
        // running is built first, yet it must not be what the handler saw last, even though it
        // arrives second.
        BackupEvent ended = BackupEvent.noOperation(null, 0, 0);
        // The console handles each message on a thread of its own, so the later one may come first.
        dispatcher.dispatch(ended);
        dispatcher.dispatch(running);
        assertFalse(shown.get(shown.size() - 1).getBackupOperationInProgress());
    }
}
