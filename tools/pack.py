#!/usr/bin/env python3
"""Builds a resource pack (.pak) from its plain listing.

Usage: pack.py LISTING OUT

Pack layout, read by GameConfig.loadPack: a big-endian u16 entry count, one big-endian u32 length
per entry, then the entries' bytes back to back. Entry ids count from 0 in listing order.

Listing: one entry per line that starts in column 0; a line that starts with white space
continues the entry above it; '#' starts a comment line.
  image W H AARRGGBB [xN]  a blank W x H PNG filled with one colour (N copies)
  bytes TOKEN...           one byte per number (-128..255); s:N is a big-endian 16-bit value;
                           |chars| gives one byte per char through the legend
  text WORDS               UTF-8 text; each continuation line starts a new line of text
  legend C=N ...           (no entry) sets the chars that |chars| tokens map to bytes
"""
import os, struct, sys, zlib


def png(w, h, argb):
    a, r, g, b = argb >> 24 & 255, argb >> 16 & 255, argb >> 8 & 255, argb & 255
    row = b'\0' + bytes([r, g, b, a]) * w
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def entries(lines):
    legend, kind, args = {}, None, []
    for line in lines + ['end']:
        if not line.strip() or line.lstrip().startswith('#'):
            continue
        if line[0] in ' \t':
            args.append(line.strip())
            continue
        if kind == 'legend':
            for pair in ' '.join(args).split():
                c, n = pair[0], pair[2:]
                legend[c] = int(n, 0)
        elif kind:
            yield kind, args, legend
        kind, _, rest = line.rstrip('\n').partition(' ')
        args = [rest.strip()] if rest.strip() else []


def build(kind, args, legend):
    if kind == 'image':
        w, h, colour, *rep = ' '.join(args).split()
        return [png(int(w), int(h), int(colour, 16))] * (int(rep[0][1:]) if rep else 1)
    if kind == 'text':
        return ['\n'.join(args).replace('\\n', '\n').encode('utf-8')]
    if kind == 'bytes':
        out = bytearray()
        for tok in ' '.join(args).split():
            if tok.startswith('|'):
                out += bytes(legend[c] for c in tok.strip('|'))
            elif tok.startswith('s:'):
                out += struct.pack('>h' if int(tok[2:], 0) < 0 else '>H', int(tok[2:], 0))
            else:
                out.append(int(tok, 0) & 255)
        return [bytes(out)]
    raise SystemExit('unknown entry kind: ' + kind)


def main(listing, out):
    with open(listing, encoding='utf-8') as f:
        data = [e for k, a, lg in entries(f.read().split('\n')) for e in build(k, a, lg)]
    os.makedirs(os.path.dirname(os.path.abspath(out)), exist_ok=True)
    with open(out, 'wb') as f:
        f.write(struct.pack('>H', len(data)) + b''.join(struct.pack('>I', len(d)) for d in data) + b''.join(data))


if __name__ == '__main__':
    main(*sys.argv[1:3])
