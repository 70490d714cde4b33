/*
 * Walks the exporter's list of chat history files by index. Mode 0 steps historyIndex back by one
 * and loads that file if the index is still valid. Any other mode rescans the file list, marks the
 * history as loaded and starts at the last entry.
 */
package app.meeting;

import java.util.ArrayList;

public final class ChatHistoryLoader implements Runnable {
  public final int mode;
  public final MeetingChatBridge exporter;

  public ChatHistoryLoader(MeetingChatBridge exporter, int mode) {
    this.mode = mode;
    this.exporter = exporter;
  }

  @Override
  public final void run() {
    int mode = this.mode;
    MeetingChatBridge exporter = this.exporter;
    switch (mode) {
    case 0:
      if (--exporter.historyIndex >= 0) {
        exporter.loadChatHistory();
      }
      break;
    default:
      ArrayList histories = exporter.historyFiles = exporter.listHistoryFiles();
      exporter.loaded = true;
      // With three files the index starts at 2; with an empty list it becomes -1 and nothing is
      // loaded.
      if ((exporter.historyIndex = histories.size() - 1) >= 0) {
        exporter.loadChatHistory();
      }
    }
  }
}
