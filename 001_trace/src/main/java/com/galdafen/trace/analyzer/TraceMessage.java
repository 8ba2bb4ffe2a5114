/*
 * Represents one trace record as an ANTLR token whose type comes from the element name through
 * MessageTypeMap, and carries a thread id, a property table created on first use, and text
 * contents. Two marker tokens, begin-of-trace and end-of-file, both have EOF_TYPE and differ only
 * in which static string instance they hold as text.
 */
package com.galdafen.trace.analyzer;

import antlr.CommonHiddenStreamToken;

import java.util.Properties;

class TraceMessage extends CommonHiddenStreamToken {

  private String name;
  private String threadId;
  private Properties properties;
  private String contents;

  public TraceMessage(String aName) {
    super(MessageTypeMap.getType(aName), null);
    name = aName;
  }
  /**
   * BOT and EOF are compared by reference in is_BOT_TOKEN and is_EOF_TOKEN, so only tokens built
   * by the two factory methods match, not other tokens whose text is equal.
   */
  private static String BOT = "BOT";
  private static String EOF = "EOF";
  public TraceMessage(int aType, String aText) {
    // Any type other than EOF_TYPE is stored as XML_EVENT. getText() reports the name, and this
    // constructor leaves the name null.
    super(aType == EOF_TYPE ? EOF_TYPE : TraceParserTokenTypes.XML_EVENT, aText);
  }

  public static TraceMessage create_BOT_TOKEN() {
    TraceMessage bot = new TraceMessage(EOF_TYPE, BOT); // version = "2.2"
    bot.setProperty("version", "2.2");
    return bot;
  }
  public static TraceMessage create_EOF_TOKEN(int line) {
    TraceMessage res = new TraceMessage(EOF_TYPE, EOF);
    res.setLine(line);
    return res;
  }

  public boolean is_BOT_TOKEN() {
    if (getType()==EOF_TYPE && text==BOT) return true;
    return false;
  }

  public boolean is_EOF_TOKEN() {
    if (getType()==EOF_TYPE && text==EOF) return true;
    return false;
  }

  /**
   * The token type is fixed at construction, and any attempt to change it throws.
   */
  public void setType(int t) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getText() {
    return getName();
  }

  public boolean isEndMessage() {
    return getName().endsWith("_end");
  }

  public String getName() {
    return name;
  }

  public void setThreadId(String threadId) {
    this.threadId = threadId;
  }

  public String getThreadId() {
    return threadId;
  }

  /**
   * An attribute named "trace" goes to the thread id instead of the property table, so
   * getProperty("trace") returns null even after it is set.
   */
  public synchronized void setProperty(String name, String value) {
    if ("trace".equals(name))
      setThreadId(value);
    else {
      if (properties == null)
        properties = new Properties();
      properties.setProperty(name, value);
    }
  }

  public String getProperty(String name) {
    if (properties == null)
      return null;
    return properties.getProperty(name);
  }

  public String getProperty(String name, String defaultValue) {
    String value = getProperty(name);
    return value != null? value : defaultValue;
  }

  public Properties getProperties() {
    return properties;
  }

  public void setContents(String contents) {
    this.contents = contents;
  }

  public String getContents() {
    return contents != null? contents: "";
  }

  public String toString() {
    return getThreadId() + ":" + getName() + (properties != null? properties.toString(): "");
  }
}
