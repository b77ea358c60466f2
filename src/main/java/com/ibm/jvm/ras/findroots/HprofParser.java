package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.IntegerArray;
import com.ibm.jvm.ras.util.ObjectMap;

import java.io.EOFException;
import java.io.InputStream;

/**
* Read and parse a heap dump that is already in hprof format.
*/
public class HprofParser {

	final static int HPROF_UTF8 = 1;
	final static int HPROF_LOAD_CLASS = 2;
	final static int HPROF_UNLOAD_CLASS = 3;
	final static int HPROF_FRAME = 4;
	final static int HPROF_TRACE = 5;
	final static int HPROF_ALLOC_SITES = 6;
	final static int HPROF_START_THREAD = 10;
	final static int HPROF_END_THREAD = 11;
	final static int HPROF_HEAP_DUMP = 12;
	final static int HPROF_CONTROL_SETTINGS = 14;
	final static int HPROF_GC_ROOT_UNKNOWN = 0xff;
	final static int HPROF_GC_ROOT_JNI_GLOBAL = 0x01;
	final static int HPROF_GC_ROOT_JNI_LOCAL = 0x02;
	final static int HPROF_GC_ROOT_JAVA_FRAME = 0x03;
	final static int HPROF_GC_ROOT_NATIVE_STACK = 0x04;
	final static int HPROF_GC_ROOT_STICKY_CLASS = 0x05;
	final static int HPROF_GC_ROOT_THREAD_BLOCK = 0x06;
	final static int HPROF_GC_ROOT_MONITOR_USED = 0x07;
	final static int HPROF_GC_ROOT_THREAD_OBJ = 0x08;
	final static int HPROF_GC_CLASS_DUMP = 0x20;
	final static int HPROF_GC_INSTANCE_DUMP = 0x21;
	final static int HPROF_GC_OBJ_ARRAY_DUMP = 0x22;
	final static int HPROF_GC_PRIM_ARRAY_DUMP = 0x23;

	InputStream input;
	HprofContentHandler handler;
	ObjectMap strings = new ObjectMap();
	int tag, lastTag;
	int remainder;

	/**
	 * Parsing runs inside the constructor. An EOF from readInputByte only prints a warning naming
	 * the current and previous tag, so a truncated dump still leaves the handler with every record
	 * read before it.
	 */
	HprofParser(HprofContentHandler h, InputStream stream)
	throws Exception {
		setContentHandler(h);
		try {
			parse(stream);
		} catch (EOFException exception) {
			System.out.println("Warning: unexpected EOF, dump may not be complete, tag " + tag + " prev tag " + lastTag);
		}
	}

	/**
	* Reads the next byte from the input stream but throws if no more bytes available
	* @return unsigned byte read from stream.
	* @exception EOFException if no more bytes available in stream.
	*/
	final int readInputByte() throws Exception {
		int b = input.read();
		if (b == -1) throw new EOFException("Unexpected EOF");
		return b;
	}

	/**
	* Set the content handler for this parser.
	*/
	void setContentHandler(HprofContentHandler h) {
		handler = h;
	}

	/**
	* Parse a complete file.
	*/
	void parse(InputStream in) throws Exception {
		input = in;
		// The header name ends with a zero byte.
		String name = readString();
		handler.header(name);
		// Every id below is read as 4 bytes. The id-size value in the header is skipped rather
		// than used.
		skip(4); // length of ids
		skip(8); // file_created_date
		for (;;) {
			// The record tag is read directly from the stream, not through readByte, so it is not
			// counted against remainder.
			tag = input.read();
			if (tag == -1) break;
			skip(4); // timestamp
			// The assignment happens after readInt returns, so readInt's own -4 is overwritten.
			// From here on, remainder is the record body length, and every readByte, readShort,
			// readInt and skip subtracts from it.
			remainder = readInt();
			switch (tag) {
			case HPROF_UTF8:
				int id = readInt();
				// The id read above already took 4 bytes off remainder, so this reads exactly the
				// rest of the body. readString itself does not change remainder.
				String s = readString(remainder);
				strings.put(id, s); // intern the string
				handler.utf8(id, s);
				break;
			case HPROF_LOAD_CLASS: {
				skip(4); // serial num
				int address = readInt();
				skip(4); // stack_trace_sn
				int name_id = readInt();
				String nm = (String)strings.get(name_id);
				handler.loadClass(address, nm);
				break;
			}
			case HPROF_UNLOAD_CLASS:
				skip(4); // serial num
				break;
			case HPROF_FRAME:
				skip(6 * 4); // frame_id, method_id, signature_id, source_file_id, class_serial_number, location
				break;
			case HPROF_TRACE: {
				skip(4); // serial num
				skip(4); // threadSerialNum
				int num_frames = readInt();
				skip(num_frames * 4); // stack frame
				break;
			}
			case HPROF_ALLOC_SITES: {
				skip(remainder);
				break;
			}
			case HPROF_START_THREAD:
				// thread serial number
				// thread object id
				// stack trace serial number
				// thread name_id
				// thread group name id
				// thread parent group name id
				skip(6 * 4);
				break;
			case HPROF_END_THREAD:
				skip(4); // serial number
				break;
			case HPROF_HEAP_DUMP: {
				handler.beginHeapDump();
				// The loop ends only when the sub-record reads bring remainder down to zero or
				// below. Each case must therefore consume its bytes through the counting readers
				// or skip.
				while (remainder > 0) {
					tag = readByte();
					int address;
					switch (tag) {
					case HPROF_GC_ROOT_JNI_GLOBAL:
						skip(8);
						break;
					case HPROF_GC_ROOT_JAVA_FRAME:
						skip(12);
						break;
					case HPROF_GC_ROOT_JNI_LOCAL:
						skip(12);
						break;
					case HPROF_GC_ROOT_NATIVE_STACK:
						skip(8);
						break;
					case HPROF_GC_ROOT_STICKY_CLASS:
						skip(4);
						break;
					case HPROF_GC_ROOT_THREAD_BLOCK:
						skip(8);
						break;
					case HPROF_GC_ROOT_MONITOR_USED:
						skip(4);
						break;
					case HPROF_GC_ROOT_THREAD_OBJ:
						skip(12);
						break;
					case HPROF_GC_ROOT_UNKNOWN:
						skip(4);
						break;
					case HPROF_GC_CLASS_DUMP: {
						address = readInt();
						skip(4); // stack_trace_sn
						int superClass = readInt();
						skip(5 * 4); // classloader id, signers id, prot_domain id, res1, res2
						readInt(); // instance_size

						// collect the addresses held in static reference fields;
						// constant pool entries and primitive statics are skipped.
						int count = readShort(); // number of constant pool entries
						for (int i = 0; i < count; i++) {
							skip(2);  // constant pool index
							// The low two bits of an hprof basic type give log2 of its size. For
							// example, object 2 gives 1<<2 = 4 bytes, boolean 4 gives 1, char 5
							// gives 2, and long 11 gives 1<<3 = 8.
							skip(1 << (readByte() & 3));  // value size derived from the type
						}

						count = readShort();  // the number of static fields
						IntegerArray staticFieldArray = new IntegerArray();
						for (int i = 0; i < count; i++) {
							skip(4);  // static field name
							int type = readByte();
							// An object reference holds one 4-byte id, which is kept. Other
							// statics are skipped by size.
							if (type == 2) { // object reference
								staticFieldArray.add(readInt());
							} else {
								skip(1 << (type & 3));
							}
						}
						count = readShort();  // the number of instance fields
						int[] instanceFieldTypes = new int[count];
						for (int i = 0; i < count; i++) {
							skip(4);
							int type = readByte();
							instanceFieldTypes[i] = type;
						}
						handler.classDump(address, superClass, staticFieldArray.toArray(), instanceFieldTypes);
						break;
					}
					case HPROF_GC_INSTANCE_DUMP: {
						address = readInt();
						skip(4); // stack_trace_sn
						int cls = readInt();
						int fieldBytes = readInt();
						// The field byte count cannot exceed what is left of the record. A larger
						// or negative count ends the parse before the array is allocated.
						if (fieldBytes < 0 || fieldBytes > remainder) {
							handler.error("Bad instance dump size: " + fieldBytes);
							return;
						}
						short[] values = new short[fieldBytes];
						for (int i = 0; i < fieldBytes; i++) {
							values[i] = (short)readByte();
						}
						handler.instanceDump(address, cls, values);
						break;
					}
					case HPROF_GC_OBJ_ARRAY_DUMP: {
						address = readInt();
						skip(4); // stack_trace_sn
						int num = readInt();
						int cls = readInt();
						// Each element is a 4-byte id, so at most remainder / 4 elements can fit
						// in the record.
						if (num < 0 || num > remainder / 4) {
							handler.error("Bad object array size: " + num);
							return;
						}
						int values[] = new int[num];
						for (int i = 0; i < num; i++) {
							values[i] = readInt();
						}
						handler.objectArrayDump(address, cls, values);
						break;
					}
					case HPROF_GC_PRIM_ARRAY_DUMP: {
						address = readInt();
						skip(4); // stack_trace_sn
						int num = readInt();
						int type = readByte();
						// For example, 100 ints (type 10, 10 & 3 = 2) give 100 << 2 = 400 bytes.
						int bytes =  num << (type & 3);  // element size derived from the type
						skip(bytes);
						handler.primitiveArrayDump(address, type, num);
						break;
					}
					default:
						handler.error("Unknown heap dump tag: " + tag);
						return;
					}
				}
				handler.endHeapDump();
				break;
			}
			case HPROF_CONTROL_SETTINGS:
				skip(6);
				break;
			default:
				handler.error("Unknown tag: " + tag);
				return;
			}
			// This is kept only for the EOF warning in the constructor.
			lastTag = tag;
		}
	}

	/**
	 * Each byte is mapped to one char, with no UTF-8 decoding, and the terminating zero is
	 * dropped.
	 */
	final String readString() throws Exception {
		StringBuffer buff = new StringBuffer();
		int b;
		while ((b = readInputByte()) != 0) {
			buff.append((char)b);
		}
		return buff.toString();
	}

	final String readString(int length) throws Exception {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < length; i++) {
			buff.append((char)readInputByte());
		}
		return buff.toString();
	}

	/**
	 * The value is big-endian. Ids at or above 0x80000000 come back negative.
	 */
	final int readInt() throws Exception {
		int b1 = readInputByte();
		int b2 = readInputByte();
		int b3 = readInputByte();
		int b4 = readInputByte();

		remainder -= 4;
		return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
	}

	final int readShort() throws Exception {
		int b1 = readInputByte();
		int b2 = readInputByte();
		remainder -= 2;
		return (b1 << 8) + b2;
	}

	final int readByte() throws Exception {
		int b = readInputByte();
		remainder--;
		return b;
	}

	/**
	 * remainder is charged the full count up front. InputStream.skip may skip fewer bytes than
	 * asked, so the loop repeats until count reaches zero.
	 */
	final void skip(int count) throws Exception {
		remainder -= count;
		while (count > 0) {
			count -= input.skip(count);
		}
	}
}
