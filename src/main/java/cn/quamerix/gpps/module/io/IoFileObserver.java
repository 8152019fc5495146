/*
 * Wraps Android's FileObserver so that a caller-supplied callback hears about changes under a
 * watched path. Only MODIFY events reach the listener, which gets the name the observer reports;
 * every other event type lands in an empty case and is dropped.
 */
package cn.quamerix.gpps.module.io;

import android.os.FileObserver;

public class IoFileObserver extends FileObserver {

    /**
     * 文件该变动监听器
     */
    public interface FileChangeListener {
        public void onChange(String path); // 监听到文件夹改动回调方法
    }

    /**
     * Set once by either constructor and never null-checked, so a null listener throws on the
     * first MODIFY event.
     */
    FileChangeListener listener;

    public IoFileObserver(String path, FileChangeListener listener) {
        super(path);
        this.listener = listener;
    }

    public IoFileObserver(String path, int mask, FileChangeListener listener) {
        super(path, mask);
        this.listener = listener;
    }

    @Override
    public void onEvent(int i, String s) {
        // The event code is matched by equality with single constants, so a value combining
        // several bits matches no case and is ignored.
        switch (i) {
            case FileObserver.ACCESS:
                break;
            case FileObserver.MODIFY:
                listener.onChange(s);
                break;
            case FileObserver.ATTRIB:
                break;
            case FileObserver.CLOSE_WRITE:
                break;
            case FileObserver.CLOSE_NOWRITE:
                break;
            case FileObserver.OPEN:
                break;
            case FileObserver.MOVED_FROM:
                break;
            case FileObserver.MOVED_TO:
                break;
            case FileObserver.MOVE_SELF:
                break;
            case FileObserver.DELETE:
                break;
            case FileObserver.DELETE_SELF:
                break;
            case FileObserver.CREATE:
                break;
        }
    }
}
