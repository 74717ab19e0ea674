# Writes the game's pack container: u16 LE entry count C, C x u32 LE offsets (from the end of the header), entry data.
import struct


def write_pak(path, entries):
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    with open(path, 'wb') as f:
        f.write(struct.pack('<H', len(entries)))
        for o in offsets:
            f.write(struct.pack('<I', o))
        for e in entries:
            f.write(e)
