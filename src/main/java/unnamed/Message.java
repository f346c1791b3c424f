package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

public final class Message
{
  byte type = -1;
  byte subType = -1;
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

  static
  {
    MultiME.classLoaded("av");
  }

  public Message(byte type)
  {
    this.type = type;
    init();
  }

  public Message(byte type, byte subType)
  {
    this.type = type;
    this.subType = subType;
    init();
  }

  private void init()
  {
    if (type == -1)
      return;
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
