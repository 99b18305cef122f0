package ru.net.dravetec.TinyNotepad;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import ru.net.dravetec.TinyNotepad.EntityExplorer.ExplorerEntry;
import ru.net.dravetec.tinynotepad.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start, and nothing more: launches MainActivity through its MAIN/LAUNCHER
 * intent, grants the storage permission as a user would, prints the explorer's entries and saves
 * the screen to target/start.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Starts the app as the launcher does and answers its storage request with a grant. */
    static Activity launch() {
        return launchController().get();
    }

    /** As launch, for a test that drives MainActivity's life cycle further. */
    static ActivityController<MainActivity> launchController() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Activity activity = main.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
            shadowOf(activity).clearNextStartedActivities(); // the request, answered
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        ListView list = activity.findViewById(R.id.explorerListView);
        System.out.println("Explorer: " + activity.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            ExplorerEntry entry = (ExplorerEntry) list.getItemAtPosition(i);
            System.out.println("  " + entry.getTitle());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
