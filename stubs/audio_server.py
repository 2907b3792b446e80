#!/usr/bin/env python3
"""Stands in for the audio server the app's playlist points at, which cannot be had: serves this
folder's MP3 files (audio/mpeg) over HTTP on the host and port of the playlist_location string in
src/main/res/values/playlist.xml, the one place that setting is kept.
Start it from the project's root: python3 stubs/audio_server.py"""
import functools, os, xml.etree.ElementTree as ET
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

here = os.path.dirname(os.path.abspath(__file__))
res = ET.parse(os.path.join(here, '..', 'src', 'main', 'res', 'values', 'playlist.xml'))
url = urlsplit(res.find("string[@name='playlist_location']").text)

class Handler(SimpleHTTPRequestHandler):
    extensions_map = {**SimpleHTTPRequestHandler.extensions_map, '.mp3': 'audio/mpeg'}

server = ThreadingHTTPServer((url.hostname, url.port), functools.partial(Handler, directory=here))
print(f'serving {here} at {url.geturl()}')
server.serve_forever()
