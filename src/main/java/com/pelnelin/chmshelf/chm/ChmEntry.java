/*
 * Holds one named entry, which is either a file with a section, an offset and a length, or a
 * non-file entry that has only a name. The accessors expose the stored fields, toString adds
 * offset and length only for files, and equalsname compares names without regard to case.
 */
package com.pelnelin.chmshelf.chm;

public class ChmEntry {
    private StringBuilder name = null;
    private boolean is_file = false;
    private int   section = 0;
    private long offset  = 0;
    private long length = 0;

    /**
     * The offset parameter is not stored, so offset, length and section all stay at zero for
     * non-file entries.
     */
    public ChmEntry(long offset, String val) {
        this.is_file = false;
        this.name = new StringBuilder(val);
    }

    public ChmEntry(String name, int section, long offset, long length) {
        this.is_file = true;
        this.name = new StringBuilder(name);
        this.offset = offset;
        this.length = length;
        this.section = section;
    }

    /**
     * Keeps the caller's builder itself, so later edits to it by the caller show through getName.
     */
    public ChmEntry(StringBuilder name, int section, long offset, long length) {
        this.is_file = true;
        this.name = name;
        this.offset = offset;
        this.length = length;
        this.section = section;
    }

    /**
     * Returns the internal builder, and changing it changes this entry's name.
     */
    public StringBuilder getName() {
        return name;
    }
    public long getLength() {
        return length;
    }
    public long getOffset() {
        return offset;
    }
    public int getSection() { return section; }
    public boolean is_file() {
        return is_file;
    }

    @Override
    public String toString() {
        // The output starts with a space; for example, a file in section 0 at offset 10 with
        // length 20 prints " true 0 . /a.htm 10 20".
        StringBuilder sb = new StringBuilder().append(' ');
        sb.append(this.is_file).append(' ');
        sb.append(this.section).append(' ');
        sb.append(". ");
        sb.append(this.name);
        if (this.is_file) {
            sb.append(' ');
            sb.append(this.offset).append(' ').append(this.length);
        }
        return sb.toString();
    }

	/**
	 * Compares the string forms ignoring case, so "Index.HTM" matches "index.htm".
	 */
	public boolean equalsname(StringBuilder filename, LittleEndianReader i) {
		return filename.toString().equalsIgnoreCase(getName().toString());
	}

}
