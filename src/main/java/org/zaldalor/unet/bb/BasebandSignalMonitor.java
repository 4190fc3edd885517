package org.zaldalor.unet.bb;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.UnetAgent;

/**
 * The baseband signal monitor agent may be used to monitor baseband signal notifications (provided
 * by the baseband signal provider in the physical layer) and write them to a file in base64
 * encoding. When no file is given at the time of initialization, the signals are written to the
 * log instead.
 */
public class BasebandSignalMonitor extends UnetAgent {

  public final static String title = "Baseband signal monitor";
  public final static String description =
    "Monitors baseband signal notifications, and records them to a file, when enabled.";

  /**
   * Stays null when no file was given or opening it failed; signals are then written to the log
   * instead.
   */
  private FileWriter file;
  private boolean enable;

  public BasebandSignalMonitor() {
    // Logging stays disabled until setEnable(true) is called.
    this.file = null;
  }

  public BasebandSignalMonitor(String filename) {
    this.enable = false;
    try {
      // Opens in append mode, so earlier recordings in the same file are kept.
      this.file = new FileWriter(filename, true);
    } catch (IOException ex) {
      log.warning(ex.toString());
      this.file = null;
    }
  }

  public BasebandSignalMonitor(String filename, boolean enable) {
    this.enable = enable;
    try {
      this.file = new FileWriter(filename, true);
    } catch (IOException ex) {
      log.warning(ex.toString());
      this.file = null;
    }
  }

  public BasebandSignalMonitor(File f) {
    this.enable = false;
    try {
      this.file = new FileWriter(f, true);
    } catch (IOException ex) {
      log.warning(ex.toString());
      this.file = null;
    }
  }

  public BasebandSignalMonitor(File f, boolean enable) {
    this.enable = enable;
    try {
      this.file = new FileWriter(f, true);
    } catch (IOException ex) {
      log.warning(ex.toString());
      this.file = null;
    }
  }

  public BasebandSignalMonitor(String filename, int maxfiles) {
    this.enable = false;
    try {
      rollOver(filename, maxfiles);
      // After the roll-over the file is truncated rather than appended, because the previous
      // contents have already been moved to the next number.
      this.file = new FileWriter(filename);
    } catch (IOException ex) {
      log.warning(ex.toString());
      this.file = null;
    }
  }

  public BasebandSignalMonitor(String filename, int maxfiles, boolean enable) {
    this.enable = enable;
    try {
      rollOver(filename, maxfiles);
      this.file = new FileWriter(filename);
    } catch (IOException ex) {
      log.warning(ex.toString());
      this.file = null;
    }
  }

  @Override
  protected void startup() {
    subscribeForService(Services.BASEBAND);
  }

  @Override
  protected void shutdown() {
    if (file != null)
      try { file.close(); } catch (IOException ex) { };
  }

  @Override
  protected void processMessage(Message msg) {
    // Disabled monitors drop notifications, even while subscribed.
    if (!enable)
      return;
    if (!(msg instanceof RxBasebandSignalNtf))
      return;
    RxBasebandSignalNtf ntf = (RxBasebandSignalNtf)msg;
    String desc = ntf.toString();
    String data = ntf.getSignalAsBase64();
    log.info(desc);
    if (file == null) {
      log.info(data);
    } else {
      try {
        // Each record is a time in milliseconds and a description joined by "|", then the base64
        // signal, then a blank line as separator.
        file.write(Long.toString(System.currentTimeMillis()));
        file.write("|");
        file.write(desc);
        file.write("\n");
        file.write(data);
        file.write("\n\n");
        // Flushing after every record keeps the file complete if the process exits abruptly.
        file.flush();
      } catch (IOException ex) {
        log.warning(ex.toString());
      }
    }
  }

  @Override
  public List<Parameter> getParameterList() {
    return allOf(BasebandSignalMonitorParam.class);
  }

  /**
   * Enables/disables logging of received baseband signals.
   * @param enable true to enable, false to disable
   */
  public void setEnable(boolean enable) {
    this.enable = enable;
  }

  /**
   * Checks if logging of received baseband signals is enabled.
   *
   * @return enabled status
   */
  public boolean getEnable() {
    return enable;
  }

  // shifts existing "-N." numbered files up by one, to make room for a fresh "-0." file
  private void rollOver(String pattern, int maxfiles) {
    // Works from the highest number down so no file is overwritten before it has been moved. For
    // example, with maxfiles 3 the order is -2 to -3, -1 to -2, then -0 to -1.
    for (int i = maxfiles-1; i >= 0; i--) {
      // If the pattern has no "-0.", both names equal the pattern, and the rename attempts have no
      // effect.
      String oldName = pattern.replaceFirst("\\-0\\.", "-" + i + ".");
      String newName = pattern.replaceFirst("\\-0\\.", "-" + (i+1) + ".");
      File oldFile = new File(oldName);
      if (oldFile.isFile() && (!oldFile.renameTo(new File(newName))))
        log.warning("Could not rename " + oldName + " to " + newName);
    }
  }
}
