#!/usr/bin/env python3
"""One-off converter for the bench clips (src/main/assets/bench/*.cvb) that profile/BoxBench.kt
reads. Encodes a plain-colour clip with Debian's ffmpeg (libx264 / libx265) and writes it as:
"CVB1", codec byte (1 = HEVC, 0 = AVC), width and height (u16), the csd count (u8) and each csd
(int length + bytes), the frame count (u16) and each frame (key flag byte, int length, bytes),
all big-endian. Run from the repository root: python3 src/test/bench/cvb.py"""
import os, struct, subprocess

SIZES = {"576": (704, 576), "1080": (1920, 1080), "2160": (3840, 2160)}
FRAMES = 8

def nals(data):
    out, i = [], data.find(b"\0\0\1")
    while i >= 0:
        j = data.find(b"\0\0\1", i + 3)
        end = len(data) if j < 0 else (j - 1 if data[j - 1] == 0 else j)
        out.append(data[i + 3:end])
        i = j
    return out

def convert(codec, res):
    w, h = SIZES[res]
    hevc = codec == "hevc"
    enc = ["-c:v", "libx265", "-x265-params", "log-level=none:keyint=%d" % FRAMES] if hevc else \
          ["-c:v", "libx264", "-g", str(FRAMES), "-bf", "0", "-profile:v", "high"]
    raw = subprocess.run(["ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=0x2060a0:s=%dx%d:r=25" % (w, h),
                          "-frames:v", str(FRAMES), "-pix_fmt", "yuv420p"] + enc + ["-f", "hevc" if hevc else "h264", "-"],
                         check=True, capture_output=True).stdout
    csd, frames, cur, key = [], [], b"", False
    for n in nals(raw):
        t = (n[0] >> 1) & 0x3F if hevc else n[0] & 0x1F
        if (hevc and t in (32, 33, 34)) or (not hevc and t in (7, 8)):
            csd.append(b"\0\0\0\1" + n)
        elif (hevc and t < 32) or (not hevc and t in (1, 5)):
            # One slice per picture at these sizes: each VCL NAL is a frame.
            frames.append((1 if (hevc and 16 <= t <= 21) or (not hevc and t == 5) else 0, b"\0\0\0\1" + n))
    if hevc:
        csd = [b"".join(csd)]   # VPS + SPS + PPS together in csd-0
    out = bytearray(b"CVB1") + struct.pack(">BHHB", 1 if hevc else 0, w, h, len(csd))
    for c in csd:
        out += struct.pack(">i", len(c)) + c
    out += struct.pack(">H", len(frames))
    for k, f in frames:
        out += struct.pack(">Bi", k, len(f)) + f
    path = "src/main/assets/bench/%s_%s.cvb" % (codec, res)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "wb").write(out)
    print(path, len(out), "bytes,", len(frames), "frames")

for c in ("avc", "hevc"):
    for r in SIZES:
        convert(c, r)
