/*
 * Test helpers around the one program instance that each JVM starts. start runs Main once and
 * then, on every call, waits for the Timesheet table. onEdt runs code on the event thread and
 * hands back its result. waitUntil polls a condition, and find, waitForTable and the tests build
 * on it. field reaches private UI fields, and day builds midnight dates that compare equal to
 * stored record dates.
 */
package com.ralveza.gantengtimesheet;

import com.ralveza.gantengtimesheet.ui.timesheet.TimesheetComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXDatePicker;

/**
 * Starts the program once per test JVM through Main, on a fresh database under the user.home
 * that Surefire points into target/, and helps tests wait for its event thread and workers.
 */
public final class TestApp {
    /**
     * Set only after Main.main returns and read or written under the class lock, so a failed start
     * is retried by the next call.
     */
    private static boolean started;

    private TestApp() {
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            deleteTree(new File(System.getProperty("user.home"), "GantengTimesheet"));
            Main.main(new String[0]);
            started = true;
        }
        // Runs on every call, so each test starts after any reload left running by an earlier
        // test.
        waitForTable();
    }

    public static void deleteTree(File dir) throws IOException {
        if (dir.exists()) {
            try (Stream<Path> paths = Files.walk(dir.toPath())) {
                // Reverse order puts each path's children before it, so every directory is already
                // empty when it is deleted.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    public static <T> T onEdt(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<T>(callable);
        // A failure in the callable is kept by the task and rethrown by get, wrapped in
        // ExecutionException; invokeAndWait itself cannot be called from the event thread.
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds; an exception from the condition ends the wait at
        // once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits for the first showing window, or component inside one, of the given type.
     */
    public static <T> T find(Class<T> type) throws Exception {
        // The lambda cannot assign a local, so the match is passed out through this one-element
        // array.
        Object[] found = new Object[1];
        waitUntil(() -> onEdt(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && (found[0] = find(window, type)) != null) {
                    return true;
                }
            }
            return false;
        }));
        return type.cast(found[0]);
    }

    private static Object find(Component component, Class<?> type) {
        if (type.isInstance(component)) {
            return component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                Object found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits until the Timesheet table's latest reload has finished, done() included.
     */
    public static void waitForTable() throws Exception {
        TimesheetComponent component = TimesheetComponent.getInstance();
        Object table = field(component, "table");
        JXBusyLabel busyLabel = field(component, "busyLabel");
        waitUntil(() -> {
            // Read again on every poll, so a worker put in the field after the wait began is the
            // one waited for.
            SwingWorker<?, ?> loadData = field(table, "loadData");
            return (loadData == null || loadData.isDone()) && !busyLabel.isBusy();
        });
        // An empty task run on the event thread returns only after the events queued before it,
        // such as a finished worker's done(), have run.
        onEdt(() -> null);
    }

    /**
     * Picks a day in the Timesheet tab's date picker, as the previous and next buttons do.
     */
    public static void showDay(Date day) throws Exception {
        JXDatePicker picker = field(TimesheetComponent.getInstance(), "tableDatePicker");
        onEdt(() -> {
            picker.setDate(day);
            picker.commitEdit();
            return null;
        });
        waitForTable();
    }

    public static Date day(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes the time fields, so equal arguments give equal Dates; month is 1-based here
        // and 0-based in Calendar, so day(2030, 7, 10) sets month 6, which is July.
        calendar.clear();
        calendar.set(year, month - 1, dayOfMonth);
        return calendar.getTime();
    }
}
