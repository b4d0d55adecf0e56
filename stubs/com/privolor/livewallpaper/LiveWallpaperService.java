// Stand-in for the live wallpapers' engine (a module brings the real renderer): draws the downloaded
// preview image of the wallpaper stored under "wallpaper_shortname", scaled to fill the screen.
package com.privolor.livewallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.privolor.livewallpaper.data.AppManager;
import com.privolor.livewallpaper.data.LiveWallpaper;

import java.io.File;

import wave.themes.prefs.PreferenceStore;

public class LiveWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new PreviewEngine();
    }

    private class PreviewEngine extends Engine {

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) return;
            canvas.drawColor(Color.BLACK);
            Bitmap preview = preview();
            if (preview != null) {
                float scale = Math.max(canvas.getWidth() / (float) preview.getWidth(), canvas.getHeight() / (float) preview.getHeight());
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate((canvas.getWidth() - preview.getWidth() * scale) / 2, (canvas.getHeight() - preview.getHeight() * scale) / 2);
                canvas.drawBitmap(preview, matrix, null);
            }
            holder.unlockCanvasAndPost(canvas);
        }

        private Bitmap preview() {
            String shortName = PreferenceStore.getString(LiveWallpaperService.this, "wallpaper_shortname");
            LiveWallpaper wallpaper = AppManager.getInstance(LiveWallpaperService.this).getAppByPackageName("com.privolor.livewallpaper." + shortName);
            File file = wallpaper == null ? null : wallpaper.getPreviewImageFile();
            return file == null ? null : BitmapFactory.decodeFile(file.getPath());
        }
    }
}
