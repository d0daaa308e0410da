/*
 * Writes Ruby Marshal data and reads back the subset that specs indexes and Bundler lists use. A
 * dump walks Java values recursively into one byte stream and shares a symbol table, so each
 * symbol name is spelled out once. A load rebuilds lists, maps, strings, symbols and UserObjects,
 * and tracks symbols and objects so that ';' and '@' back-references resolve. Each call uses a new
 * instance, because both tables belong to a single stream.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.*;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

// Ruby's Marshal 4.8, byte for byte as Marshal.dump writes it
public final class Marshal
{
  /**
   * Any value that write does not recognise is cast to this type and written as whatever toMarshal
   * returns; any other type throws ClassCastException.
   */
  interface Dumpable
  {
    Object toMarshal();
  }

  record Symbol(String name)
  {
  }

  // 'U' with marshal_dump's data, or 'u' with _dump's bytes
  record UserObject(String className, Object data)
  {
  }

  record RubyObject(String className, Map<String, Object> ivars)
  {
  }

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  private final List<Symbol> symbols = new ArrayList<>();

  private final List<Object> objects = new ArrayList<>();

  private DataInputStream in;

  private Marshal() {
  }

  public static byte[] dumpAsBytes(final Object value) {
    Marshal marshal = new Marshal();
    marshal.out.write(4);
    marshal.out.write(8);
    marshal.write(value);
    return marshal.out.toByteArray();
  }

  public static InputStream dumpAsInputStream(final Object value) {
    return new ByteArrayInputStream(dumpAsBytes(value));
  }

  // loads a SpecsIndex or BundlerGems
  public static <T> T loadAs(final InputStream inputStream, final Class<T> type) throws IOException {
    Marshal marshal = new Marshal();
    marshal.in = new DataInputStream(inputStream);
    // The two version bytes are skipped, not checked.
    marshal.in.skipBytes(2); // version 4.8
    Object value = marshal.read();
    // Any type other than SpecsIndex is read as BundlerGems.
    return type.cast(type == SpecsIndex.class ? SpecsIndex.fromMarshal(value) : BundlerGems.fromMarshal(value));
  }

  private void write(final Object value) {
    if (value == null || value instanceof Boolean) {
      out.write(value == null ? '0' : (Boolean) value ? 'T' : 'F');
    }
    else if (value instanceof Integer number) {
      out.write('i');
      writeLong(number);
    }
    else if (value instanceof String string) {
      // with its encoding, E = true (UTF-8)
      out.write('I');
      out.write('"');
      writeBytes(string.getBytes(UTF_8));
      // One instance variable follows. When E is new, "a" is written as I " 06 a 06 : 06 E T;
      // later strings refer to E with ';' and its index.
      writeLong(1);
      writeSymbol("E");
      out.write('T');
    }
    else if (value instanceof Symbol symbol) {
      writeSymbol(symbol.name());
    }
    else if (value instanceof List<?> list) {
      out.write('[');
      writeLong(list.size());
      list.forEach(this::write);
    }
    else if (value instanceof Map<?, ?> hash) {
      out.write('{');
      writeLong(hash.size());
      hash.forEach((key, entry) -> {
        write(key);
        write(entry);
      });
    }
    else if (value instanceof UserObject object) {
      // Byte data is _dump output and is copied raw; anything else is marshalled in place.
      out.write(object.data() instanceof byte[] ? 'u' : 'U');
      writeSymbol(object.className());
      if (object.data() instanceof byte[] bytes) {
        writeBytes(bytes);
      }
      else {
        write(object.data());
      }
    }
    else if (value instanceof RubyObject object) {
      out.write('o');
      writeSymbol(object.className());
      writeLong(object.ivars().size());
      object.ivars().forEach((name, ivar) -> {
        writeSymbol(name);
        write(ivar);
      });
    }
    else {
      write(((Dumpable) value).toMarshal());
    }
  }

  private void writeSymbol(final String name) {
    // Symbols are indexed in the order they are first written: a first occurrence is ':' and the
    // name, and later ones are ';' and that index.
    int index = symbols.indexOf(new Symbol(name));
    if (index < 0) {
      symbols.add(new Symbol(name));
      out.write(':');
      writeBytes(name.getBytes(UTF_8));
    }
    else {
      out.write(';');
      writeLong(index);
    }
  }

  private void writeBytes(final byte[] bytes) {
    writeLong(bytes.length);
    out.write(bytes, 0, bytes.length);
  }

  private void writeLong(final int value) {
    // Small values fit in one byte: 0 stays 0, 1 to 122 have 5 added (1 becomes 6), and -123 to -1
    // have 5 subtracted (-1 becomes -6).
    if (value > -124 && value < 123) {
      out.write(value == 0 ? 0 : value > 0 ? value + 5 : value - 5);
      return;
    }
    byte[] bytes = new byte[4];
    int length = 0;
    // Larger values are written as low bytes, little-endian, until only sign bits remain, after a
    // count that is negative for negative values: 300 gives 02 2C 01, and -200 gives FF 38.
    for (int rest = value; rest != 0 && rest != -1; rest >>= 8) {
      bytes[length++] = (byte) rest;
    }
    out.write(value < 0 ? -length : length);
    out.write(bytes, 0, length);
  }

  private Object read() throws IOException {
    int type = in.readUnsignedByte();
    switch (type) {
      case '0':
        return null;
      case 'T':
      case 'F':
        return type == 'T';
      case 'i':
        return readLong();
      case ':':
        symbols.add(new Symbol(new String(readBytes(), UTF_8)));
        return symbols.get(symbols.size() - 1);
      case ';':
        return symbols.get(readLong());
      case '"':
        // Strings, arrays, hashes and 'U' objects are registered in read order so that '@' links
        // can find them; symbols have their own table.
        return register(new String(readBytes(), UTF_8));
      case '@':
        return objects.get(readLong());
      case 'I':
        // instance variables, such as a string's encoding, are dropped
        Object value = read();
        // Each instance variable is a name and a value, hence two reads per count; the skipped E
        // symbol still joins the symbol table, so later ';' references resolve.
        for (int i = readLong() * 2; i > 0; i--) {
          read();
        }
        return value;
      case '[':
        // The list is registered before its elements, so nested objects get later indices.
        List<Object> list = register(new ArrayList<>());
        for (int i = readLong(); i > 0; i--) {
          list.add(read());
        }
        return list;
      case '{':
        Map<Object, Object> hash = register(new LinkedHashMap<>());
        for (int i = readLong(); i > 0; i--) {
          hash.put(read(), read());
        }
        return hash;
      case 'U':
        String className = ((Symbol) read()).name();
        // the object takes its index before its data is read
        int index = objects.size();
        objects.add(null);
        objects.set(index, new UserObject(className, read()));
        return objects.get(index);
      // Every other type byte, including the 'u' and 'o' that write emits, fails the load.
      default:
        throw new IOException("Unsupported Marshal type " + (char) type);
    }
  }

  private byte[] readBytes() throws IOException {
    byte[] bytes = new byte[readLong()];
    in.readFully(bytes);
    return bytes;
  }

  private int readLong() throws IOException {
    // A byte outside -4..4 is a small value by itself: 6 reads as 1 and FA as -1, while 0 reads as
    // 0 through the loop below.
    int length = in.readByte();
    if (length > 4 || length < -4) {
      return length > 0 ? length - 5 : length + 5;
    }
    int value = length < 0 ? -1 : 0;
    for (int i = 0; i < Math.abs(length); i++) {
      // A negative count starts from all ones and replaces one byte at a time: FF 38 gives
      // 0xFFFFFF38, which is -200.
      value = value & ~(0xff << 8 * i) | in.readUnsignedByte() << 8 * i;
    }
    return value;
  }

  private <T> T register(final T value) {
    objects.add(value);
    return value;
  }
}
