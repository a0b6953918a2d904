package com.rallevio.speechRecognition.Service;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Pipe;

/**
 * Request body fed through a pipe, so data written to {@link #sink()}
 * is streamed to the server while the request is in flight.
 */
final class PipeBody extends RequestBody {
  /**
   * The sink blocks once 8192 unread bytes are buffered.
   */
  private final Pipe pipe = new Pipe(8192L);
  private final BufferedSink sink = Okio.buffer(pipe.sink());
  private MediaType type = MediaType.parse("");

  public PipeBody() {

  }

  public PipeBody(MediaType t) {
    type = t;
  }

  public BufferedSink sink() {
    return sink;
  }

  @Override
  public MediaType contentType() {
    return type;
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    // Copies until the writer closes the pipe sink, so the body ends only when
    // RealTimeVoiceDataWriter.stop runs.
    sink.writeAll(pipe.source());
  }
}
