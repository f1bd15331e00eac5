/* Stand-in for the FFmpeg and video player libraries that MainActivity loads: a renderer, so it has no code. */
