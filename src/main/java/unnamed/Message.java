package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/**
 * Most fields start at -1 or null. header and attributes always get 8 bytes.
 */
public final class Message
{
  byte type = -1;
  byte subtype = -1;
  byte[] data = null;
  byte[] extraData = null;
  String text = null;
  byte[] payload = null;
  String label = null;
  int id = -1;
  byte[] key = null;
  byte[] value = null;
  Vector entries = null;
  boolean pending = false;
  boolean handled = false;
  Vector parts = null;
  Hashtable properties = null;
  byte[] header = new byte[8];
  boolean sent = false;
  boolean acknowledged = false;
  boolean failed = false;
  /** Current value/text of a control; FB rows: the path segment. */
  String name = null;
  /** Rows: buffer[0] = entry flags; select: buffer[0] = 1 for multiple; 12/-120: label bytes. */
  byte[] buffer = null;
  /** [2..3] max length (big-endian, 0 = 100), [4..7] TextField constraints. */
  byte[] attributes = new byte[8];
  /** Submit the form on change. */
  boolean closed = false;
  /** Checked now / checked initially. */
  boolean dirty = false;
  boolean ready = false;
  /** Read-only. */
  boolean loaded = false;
  /** Controls: form number; BP rows: bookmark id. */
  int index = -1;
  /** Options / check entries: Object[]{String label, Boolean checked, String value}. */
  Vector items = null;
  /** Selected option index(es) now / initially (iv[0] = the shown option). */
  byte[] iv = null;
  byte[] secret = null;

  static
  {
    MultiME.classLoaded("av");
  }

  public Message(byte type)
  {
    this.type = type;
    init();
  }

  /**
   * With the one-argument constructor, subtype stays -1.
   */
  public Message(byte type, byte subType)
  {
    this.type = type;
    this.subtype = subType;
    init();
  }

  private void init()
  {
    if (type == -1)
      return;
    // Only types 3 and 41 allocate parts and properties here. For every other type they stay null.
    switch (type)
    {
      case 3:
      case 41:
        parts = new Vector(3);
        properties = new Hashtable();
        break;
    }
  }

  public static void staticClinitSuperClone()
    {
      MultiME.classLoaded("av");
    }

  public static void staticSuperCleaningRoutine()
    {
    }
}
