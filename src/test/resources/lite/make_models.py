#!/usr/bin/python3
"""Writes tiny stand-in models for the lite engine's tests, with the exported models' input names
and dynamic T and L (Debian's python3-onnx: IR 8, opset 17). Run from this folder:
/usr/bin/python3 make_models.py
  duration_predictor: duration = 0.1 * sum(text_mask), shape [1]
  text_encoder:       text_emb = float(text_ids) * text_mask, shape [1, 1, T]
  vector_estimator:   next latent = noisy_latent * latent_mask * 0.5
  vocoder:            samples = latent reshaped to [1, -1]
"""
import json
import onnx
from onnx import TensorProto, helper

F, I64 = TensorProto.FLOAT, TensorProto.INT64


def save(name, nodes, inputs, outputs, inits=()):
    graph = helper.make_graph(nodes, name, inputs, outputs, list(inits))
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid('', 17)])
    model.ir_version = 8
    onnx.checker.check_model(model)
    onnx.save(model, 'onnx_files/%s.onnx' % name)


def vi(name, elem, shape):
    return helper.make_tensor_value_info(name, elem, shape)


text_ids = vi('text_ids', I64, [1, 'T'])
text_mask = vi('text_mask', F, [1, 1, 'T'])
style_dp = vi('style_dp', F, ['B', 'D', 'S'])
style_ttl = vi('style_ttl', F, ['B', 'D', 'S'])

save('duration_predictor',
     [helper.make_node('ReduceSum', ['text_mask', 'axes'], ['sum'], keepdims=0),
      helper.make_node('Mul', ['sum', 'tenth'], ['duration'])],
     [text_ids, style_dp, text_mask], [vi('duration', F, [1])],
     [helper.make_tensor('axes', I64, [2], [1, 2]), helper.make_tensor('tenth', F, [], [0.1])])

save('text_encoder',
     [helper.make_node('Cast', ['text_ids'], ['ids'], to=F),
      helper.make_node('Mul', ['ids', 'text_mask'], ['text_emb'])],
     [text_ids, style_ttl, text_mask], [vi('text_emb', F, [1, 1, 'T'])])

save('vector_estimator',
     [helper.make_node('Mul', ['noisy_latent', 'latent_mask'], ['masked']),
      helper.make_node('Mul', ['masked', 'half'], ['denoised_latent'])],
     [vi('noisy_latent', F, [1, 'C', 'L']), vi('text_emb', F, [1, 1, 'T']), style_ttl,
      vi('latent_mask', F, [1, 1, 'L']), text_mask,
      vi('current_step', F, [1]), vi('total_step', F, [1])],
     [vi('denoised_latent', F, [1, 'C', 'L'])],
     [helper.make_tensor('half', F, [], [0.5])])

save('vocoder',
     [helper.make_node('Reshape', ['latent', 'shape'], ['wav_tts'])],
     [vi('latent', F, [1, 'C', 'L'])], [vi('wav_tts', F, [1, 'N'])],
     [helper.make_tensor('shape', I64, [2], [1, -1])])

# latent_dim equals base_chunk_size, so the vocoder gives duration * sample_rate samples.
with open('onnx_files/tts.json', 'w') as f:
    json.dump({'ae': {'sample_rate': 800, 'base_chunk_size': 4},
               'ttl': {'chunk_compress_factor': 2, 'latent_dim': 4}}, f)
with open('onnx_files/unicode_indexer.json', 'w') as f:
    json.dump([cp if 32 <= cp < 127 else -1 for cp in range(128)], f)
with open('voice_styles/voice.json', 'w') as f:
    json.dump({'style_ttl': {'dims': [1, 2, 2], 'data': [[[0.1, 0.2], [0.3, 0.4]]]},
               'style_dp': {'dims': [1, 1, 2], 'data': [[[0.5, 0.6]]]}}, f)
