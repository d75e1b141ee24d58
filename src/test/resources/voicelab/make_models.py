# Makes the tiny stand-in models VoiceLabTest runs (python3-onnx): the input and output names and
# shapes media/VoiceLab.kt and media/RvcVoice.kt read, with made-up arithmetic inside.
import numpy as np
from onnx import TensorProto as T, helper as h, numpy_helper as nh, save

def c(name, v, dt=np.float32): return nh.from_array(np.array(v, dtype=dt), name)
def model(name, nodes, ins, outs, inits):
    m = h.make_model(h.make_graph(nodes, name, ins, outs, inits), opset_imports=[h.make_opsetid("", 13)])
    m.ir_version = 8
    save(m, name + ".onnx")
io = h.make_tensor_value_info

# LLVC: y = the chunk after its 32 samples of context, inverted and halved; the state passes through.
bufs = [("enc_buf", [1, 512, 510]), ("dec_buf", [1, 2, 13, 256]), ("out_buf", [1, 512, 4]), ("ctx_buf", [1, 1, 24])]
model("llvc_stream",
      [h.make_node("Slice", ["x", "s", "e", "a"], ["xs"]), h.make_node("Mul", ["xs", "k"], ["y"])] +
      [h.make_node("Identity", [b], [b + "_out"]) for b, _ in bufs],
      [io("x", T.FLOAT, [1, 1, 1696])] + [io(b, T.FLOAT, s) for b, s in bufs],
      [io("y", T.FLOAT, [1, 1, 1664])] + [io(b + "_out", T.FLOAT, s) for b, s in bufs],
      [c("s", [32], np.int64), c("e", [1696], np.int64), c("a", [2], np.int64), c("k", [-0.5])])

# Hubert: one 768-wide feature frame per 320 samples (each the frame's mean).
model("rvc_hubert_int8",
      [h.make_node("Shape", ["wav"], ["sh"]), h.make_node("Gather", ["sh", "one"], ["n"]),
       h.make_node("Div", ["n", "hop"], ["t"]), h.make_node("Mul", ["t", "hop"], ["end"]),
       h.make_node("Slice", ["wav", "zero", "end", "one"], ["w"]), h.make_node("Reshape", ["w", "frames"], ["f"]),
       h.make_node("ReduceMean", ["f"], ["m"], axes=[2], keepdims=1), h.make_node("Expand", ["m", "wide"], ["feats"])],
      [io("wav", T.FLOAT, [1, "n"])], [io("feats", T.FLOAT, [1, "t", 768])],
      [c("one", [1], np.int64), c("zero", [0], np.int64), c("hop", [320], np.int64),
       c("frames", [1, -1, 320], np.int64), c("wide", [1, 1, 768], np.int64)])

# Synthesizer: a sine at pitchf, 320 samples (32 kHz) per frame.
model("rvc_base_synth",
      [h.make_node("Unsqueeze", ["pitchf", "two"], ["p3"]), h.make_node("Tile", ["p3", "reps"], ["pt"]),
       h.make_node("Reshape", ["pt", "flat"], ["hz"]), h.make_node("Div", ["hz", "sr"], ["step"]),
       h.make_node("CumSum", ["step", "two"], ["cyc"]), h.make_node("Mul", ["cyc", "w"], ["ph"]), h.make_node("Sin", ["ph"], ["s"]), h.make_node("Mul", ["s", "amp"], ["audio"])],
      [io("phone", T.FLOAT, [1, "n", 768]), io("phone_lengths", T.INT64, [1]), io("pitch", T.INT64, [1, "n"]),
       io("pitchf", T.FLOAT, [1, "n"]), io("g", T.FLOAT, [1, 256, 1])],
      [io("audio", T.FLOAT, [1, 1, "m"])],
      [c("two", [2], np.int64), c("reps", [1, 1, 320], np.int64), c("flat", [1, 1, -1], np.int64),
       c("sr", [32000.0]), c("w", [2 * np.pi]), c("amp", [0.3])])
