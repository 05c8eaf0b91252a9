#!/usr/bin/env python3
"""Stand-ins for the programs elvitia talks to that don't ship with it; their settings are in stubs.json beside this file.

  standins.py manager            the manager server, on the address "host": answers "HI" on UDP 20231 to the sender's
                                 port 20230, takes the message (20241) and file (20242) connections with their handshake,
                                 answers "Login" with the database user and password of a user in "users" (or refuses
                                 it with a message) and "H"; it serves the database on its address, relayed to "database".
  standins.py connector ROLE     the Go connector that GoManager starts (ROLE: counter or officer): listens on
                                 127.0.0.1:20241 and 20242, answers s01 to a handshake of the organisation "org", s02 to
                                 any other, then carries the messages between the program and the manager.
  standins.py officer            the officer's station on 127.0.0.1:20240: takes the handshake and answers "H".

Each message: a 4-byte big-endian length, then UTF-8 JSON."""
import json
import os
import socket
import struct
import sys
import threading
import time

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "stubs.json")) as f:
    SETTINGS = json.load(f)


def receive(conn, size):
    data = b""
    while len(data) < size:
        chunk = conn.recv(size - len(data))
        if not chunk:
            raise ConnectionError("closed")
        data += chunk
    return data


def read_message(conn):
    return json.loads(receive(conn, struct.unpack(">I", receive(conn, 4))[0]).decode())


def write_message(conn, message):
    data = json.dumps(message).encode()
    conn.sendall(struct.pack(">I", len(data)) + data)


def serve(host, port, handle):
    for _ in range(50):  # the connector that ran before may still hold the port
        try:
            server = socket.create_server((host, port))
            break
        except OSError:
            time.sleep(0.1)
    print("%s listening on %s:%d" % (sys.argv[1], host, port), flush=True)
    while True:
        conn, _ = server.accept()
        threading.Thread(target=handle, args=(conn,), daemon=True).start()


def answer(conn, login):
    try:
        while True:
            message = read_message(conn)
            if message.get("task") == "HSK":
                print("handshake", message, flush=True)
            elif message.get("mode") == "H":
                write_message(conn, {"mode": "H"})
            elif login and message.get("mode") == "Login":
                user = SETTINGS["users"].get(str(message.get("id")))
                write_message(conn, {"mode": "Login", "success": user is not None,
                                     "message": "" if user else "User %s is not known" % message.get("id"),
                                     "user": user[0] if user else "", "password": user[1] if user else ""})
    except (ConnectionError, OSError, ValueError):
        conn.close()


def carry(source, target):
    try:
        while data := source.recv(65536):
            target.sendall(data)
    except OSError:
        pass
    source.close()
    target.close()


def relay(conn, upstream):
    threading.Thread(target=carry, args=(upstream, conn), daemon=True).start()
    carry(conn, upstream)


def connect(conn, port):
    handshake = read_message(conn)
    if handshake.get("ORG") != SETTINGS["org"]:
        conn.sendall(b"s02")
        conn.close()
        return
    conn.sendall(b"s01")
    upstream = socket.create_connection((SETTINGS["host"], port))
    write_message(upstream, handshake)
    relay(conn, upstream)


def discovery(host):
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.bind((host, 20231))
    while True:
        data, (address, _) = udp.recvfrom(16)
        if data == b"HI":
            udp.sendto(b"HI", (address, 20230))


def start(*servers):
    threads = [threading.Thread(target=serve, args=server, daemon=True) for server in servers]
    for thread in threads:
        thread.start()
    for thread in threads:
        thread.join()


if __name__ == "__main__":
    role = sys.argv[1]
    if role == "manager":
        host = SETTINGS["host"]
        threading.Thread(target=discovery, args=(host,), daemon=True).start()
        start((host, 20241, lambda c: answer(c, True)), (host, 20242, lambda c: answer(c, True)),
              (host, SETTINGS["database"][1], lambda c: relay(c, socket.create_connection(tuple(SETTINGS["database"])))))
    elif role == "connector":
        print("connector as", sys.argv[2], flush=True)
        start(("127.0.0.1", 20241, lambda c: connect(c, 20241)), ("127.0.0.1", 20242, lambda c: connect(c, 20242)))
    elif role == "officer":
        start(("127.0.0.1", 20240, lambda c: answer(c, False)))
