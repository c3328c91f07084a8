// A small in-memory stand-in for the app's Supabase backend, for local runs and tests; it is not
// the real service. It speaks the subset the app's SupabaseRestClient / SupabaseRealtimeClient use:
//   GET  /rest/v1/{app_config,channels,posts}   PostgREST-style filters: eq, gt, in, or, order, select
//   POST /rest/v1/rpc/<function>                 JSON named params; errors are {"message": ...}
//   WS   /realtime/v1/websocket?apikey=...       Phoenix-style join/heartbeat, post INSERT/DELETE pushes
// Everything lives in memory and starts from the app config and the official channel only.
// Settings (env): PORT (54321), HOST (127.0.0.1), SUPABASE_ANON_KEY (required),
// ADMIN_PIN (14 digits, 12345678901234), WOHCHAT_PASSCODE (wohchat-admin-passcode).
'use strict';
const http = require('http');
const crypto = require('crypto');
const { WebSocketServer, WebSocket } = require('ws');

const PORT = Number(process.env.PORT || 54321);
const HOST = process.env.HOST || '127.0.0.1';
const API_KEY = (process.env.SUPABASE_ANON_KEY || '').trim();
const ADMIN_PIN = process.env.ADMIN_PIN || '12345678901234';
const WOHCHAT_PASSCODE = process.env.WOHCHAT_PASSCODE || 'wohchat-admin-passcode';
if (!API_KEY || !/^\d{14}$/.test(ADMIN_PIN)) {
  console.error('stub backend: SUPABASE_ANON_KEY must be set and ADMIN_PIN must be exactly 14 digits');
  process.exit(1);
}

const TOPIC = 'realtime:public:posts';
const OFFICIAL_ID = 'wohchat';

// Secrets are kept as sha-256 hashes and compared in constant time.
const hash = (secret) => crypto.createHash('sha256').update(String(secret ?? '')).digest();
const matches = (secret, stored) => crypto.timingSafeEqual(hash(secret), stored);

const config = { min_version_code: 1, update_url: '', follower_count: 0 };
const followerInstalls = new Set();
let adminPinHash = hash(ADMIN_PIN);
const channels = new Map(); // id -> public row
const passcodes = new Map(); // channel id -> passcode hash
let posts = [];
channels.set(OFFICIAL_ID, {
  id: OFFICIAL_ID, username: 'wohchat', name: 'WohChat', description: 'Official broadcast channel on WohChat.',
  follower_count: 0, is_verified: true, avatar_url: '', created_at: Date.now(),
});
passcodes.set(OFFICIAL_ID, hash(WOHCHAT_PASSCODE));

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; } // becomes {"message": ...}
}

function requireAdmin(pin) {
  if (!matches(pin, adminPinHash)) throw new HttpError(403, 'Invalid admin passcode');
}
function channelOr404(id) {
  const channel = channels.get(String(id ?? ''));
  if (!channel) throw new HttpError(404, 'Channel not found');
  return channel;
}
// The admin PIN also stands in for any channel's passcode where allowAdmin is set (post publish/delete).
function requireChannel(id, passcode, allowAdmin = false) {
  const channel = channelOr404(id);
  const ok = matches(passcode, passcodes.get(channel.id)) || (allowAdmin && matches(passcode, adminPinHash));
  if (!ok) throw new HttpError(403, 'Invalid channel passcode');
  return channel;
}
function checkPasscode(passcode) {
  const length = [...String(passcode ?? '').trim()].length;
  if (length < 13 || length > 64) throw new HttpError(400, 'Passcode must be 13-64 characters');
  return String(passcode).trim();
}
const text = (value) => String(value ?? '').trim();
const setAvatar = (channel, url) => (channel.avatar_url = text(url)); // "" removes the picture

const rpc = {
  register_app_follower({ install_id }) {
    if (!text(install_id)) throw new HttpError(400, 'install_id is required');
    // Counted once per install id, however often the app asks.
    config.follower_count = followerInstalls.add(install_id).size;
    return config.follower_count;
  },
  adjust_channel_follower({ channel_id, delta }) {
    const channel = channelOr404(channel_id);
    channel.follower_count = Math.max(0, channel.follower_count + delta);
    return channel.follower_count;
  },
  verify_admin_pin: ({ pin }) => matches(pin, adminPinHash),
  admin_change_pin({ current_pin, new_pin }) {
    requireAdmin(current_pin);
    if (!/^\d{14}$/.test(String(new_pin))) throw new HttpError(400, 'Admin PIN must be exactly 14 digits');
    adminPinHash = hash(new_pin);
    return null;
  },
  admin_update_config({ pin, min_version_code, update_url }) {
    requireAdmin(pin);
    if (!(Number.isInteger(min_version_code) && min_version_code >= 1)) throw new HttpError(400, 'min_version_code must be 1 or more');
    config.min_version_code = min_version_code;
    config.update_url = text(update_url);
    return config;
  },
  verify_channel_passcode: ({ channel_id, passcode }) =>
    passcodes.has(channel_id) && matches(passcode, passcodes.get(channel_id)),
  channel_change_passcode({ channel_id, current_passcode, new_passcode }) {
    const channel = requireChannel(channel_id, current_passcode);
    passcodes.set(channel.id, hash(checkPasscode(new_passcode)));
    return null;
  },
  channel_publish_post({ channel_id, passcode, message }) {
    const channel = requireChannel(channel_id, passcode, true);
    if (!text(message)) throw new HttpError(400, 'Message cannot be empty');
    const post = { id: crypto.randomUUID(), channel_id: channel.id, message: String(message), created_at: Date.now() };
    posts.push(post);
    broadcast({ type: 'INSERT', record: post });
    return post;
  },
  channel_delete_post({ channel_id, passcode, post_id }) {
    const channel = requireChannel(channel_id, passcode, true);
    const post = posts.find((p) => p.id === post_id && p.channel_id === channel.id);
    if (!post) throw new HttpError(404, 'Post not found');
    removePosts((p) => p === post);
    return null;
  },
  channel_update_avatar: ({ channel_id, passcode, avatar_url }) => setAvatar(requireChannel(channel_id, passcode), avatar_url),
  super_create_channel({ master_pin, username, name, description, passcode, is_verified }) {
    requireAdmin(master_pin);
    const handle = text(username).toLowerCase();
    if (!/^[a-z0-9_]{3,28}$/.test(handle)) throw new HttpError(400, 'Username must be 3-28 letters, digits, or underscores');
    if (!text(name)) throw new HttpError(400, 'Channel name is required');
    const taken = [...channels.values()].some((c) => c.username === handle || c.id === handle);
    if (taken) throw new HttpError(409, `Username @${handle} is already taken`);
    const channel = {
      id: crypto.randomUUID(), username: handle, name: text(name), description: text(description),
      follower_count: 0, is_verified: is_verified === true, avatar_url: '', created_at: Date.now(),
    };
    const passcodeHash = hash(checkPasscode(passcode));
    channels.set(channel.id, channel);
    passcodes.set(channel.id, passcodeHash);
    return channel;
  },
  super_update_channel_avatar({ master_pin, channel_id, avatar_url }) {
    requireAdmin(master_pin);
    return setAvatar(channelOr404(channel_id), avatar_url);
  },
  super_update_channel_passcode({ master_pin, channel_id, new_passcode }) {
    requireAdmin(master_pin);
    passcodes.set(channelOr404(channel_id).id, hash(checkPasscode(new_passcode)));
    return null;
  },
  super_delete_channel({ master_pin, channel_id }) {
    requireAdmin(master_pin);
    const channel = channelOr404(channel_id);
    removePosts((p) => p.channel_id === channel.id);
    channels.delete(channel.id);
    passcodes.delete(channel.id);
    return null;
  },
};

function removePosts(predicate) {
  const removed = posts.filter(predicate);
  posts = posts.filter((p) => !predicate(p));
  removed.forEach((p) => broadcast({ type: 'DELETE', old_record: { id: p.id } }));
}

// --- PostgREST-style reads -------------------------------------------------------------------
const tables = { app_config: () => [config], channels: () => [...channels.values()], posts: () => posts };

// Splits "(a,"b,c",d)" at the commas outside double quotes; items keep their quotes for unquote().
function splitList(list) {
  if (!/^\(.*\)$/s.test(list)) throw new HttpError(400, `Expected a parenthesised list: ${list}`);
  const items = [];
  let current = '';
  let quoted = false;
  for (let i = 1; i < list.length - 1; i++) {
    const c = list[i];
    if (quoted && c === '\\') current += c + list[++i];
    else if (c === ',' && !quoted) { items.push(current); current = ''; }
    else { if (c === '"') quoted = !quoted; current += c; }
  }
  if (list.length > 2) items.push(current);
  return items;
}

// '"a,b"' -> 'a,b' (backslash escapes a character); unquoted values pass through.
const unquote = (value) => (/^".*"$/s.test(value) ? value.slice(1, -1).replace(/\\(.)/gs, '$1') : value);

// One filter, e.g. column "created_at" with "gt.5", "eq."x"" or "in.(a,b)", as a row predicate.
function predicate(column, expression) {
  const [, op, value] = expression.match(/^(eq|gt|in)\.(.*)$/s) ?? [];
  if (op === 'eq') return (row) => String(row[column]) === unquote(value);
  if (op === 'gt') return (row) => Number(row[column]) > Number(value);
  if (op === 'in') {
    const values = splitList(value).map(unquote);
    return (row) => values.includes(String(row[column]));
  }
  throw new HttpError(400, `Unsupported filter: ${column}=${expression}`);
}

function read(table, params) {
  let rows = tables[table]();
  let columns = null;
  let order = null;
  for (const [key, value] of params) {
    if (key === 'select') columns = value === '*' ? null : value.split(',');
    else if (key === 'order') order = value.split('.');
    else if (key === 'or') {
      // or=(id.eq.x,username.eq.x): any of the "column.op.value" items matches
      const tests = splitList(value).map((item) => predicate(item.split('.')[0], item.slice(item.indexOf('.') + 1)));
      rows = rows.filter((row) => tests.some((t) => t(row)));
    } else rows = rows.filter(predicate(key, value));
  }
  if (order) {
    const [column, direction] = order;
    rows = [...rows].sort((a, b) => (a[column] - b[column]) * (direction === 'desc' ? -1 : 1));
  }
  return rows.map((row) => (columns ? Object.fromEntries(columns.map((c) => [c, row[c]])) : { ...row }));
}

// --- HTTP ------------------------------------------------------------------------------------
function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

async function readJson(req) {
  let raw = '';
  for await (const chunk of req) raw += chunk;
  let body = null;
  try { body = JSON.parse(raw || '{}'); } catch (e) { /* reported below */ }
  if (body && typeof body === 'object' && !Array.isArray(body)) return body;
  throw new HttpError(400, 'Body must be a JSON object');
}

const server = http.createServer(async (req, res) => {
  try {
    if (req.headers.apikey !== API_KEY) throw new HttpError(401, 'Invalid API key');
    const url = new URL(req.url, 'http://stand-in');
    const rpcName = url.pathname.match(/^\/rest\/v1\/rpc\/(\w+)$/)?.[1];
    const table = url.pathname.match(/^\/rest\/v1\/(\w+)$/)?.[1];
    if (req.method === 'POST' && rpcName) {
      if (!Object.hasOwn(rpc, rpcName)) throw new HttpError(404, `Function ${rpcName} not found`);
      send(res, 200, rpc[rpcName](await readJson(req)));
    } else if (req.method === 'GET' && table && table !== 'rpc') {
      if (!Object.hasOwn(tables, table)) throw new HttpError(404, `Table ${table} not found`);
      send(res, 200, read(table, url.searchParams));
    } else {
      throw new HttpError(404, 'Not found');
    }
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    send(res, e.status ?? 500, { message: e instanceof HttpError ? e.message : 'Internal error' });
  }
});

// --- Realtime --------------------------------------------------------------------------------
const wss = new WebSocketServer({
  server,
  path: '/realtime/v1/websocket',
  verifyClient: ({ req }) => new URL(req.url, 'http://stand-in').searchParams.get('apikey') === API_KEY,
});

wss.on('connection', (socket) => {
  socket.topics = new Set();
  socket.on('message', (data) => {
    let msg;
    try { msg = JSON.parse(String(data)); } catch (e) { return; }
    if (msg.event === 'phx_join') socket.topics.add(msg.topic);
    else if (msg.event === 'phx_leave') socket.topics.delete(msg.topic);
    else if (msg.event !== 'heartbeat') return;
    socket.send(JSON.stringify({ topic: msg.topic, event: 'phx_reply', payload: { status: 'ok', response: {} }, ref: msg.ref }));
  });
});

function broadcast(change) {
  const data = { schema: 'public', table: 'posts', commit_timestamp: new Date().toISOString(), ...change };
  const frame = JSON.stringify({ topic: TOPIC, event: 'postgres_changes', payload: { data }, ref: null });
  for (const socket of wss.clients) {
    if (socket.readyState === WebSocket.OPEN && socket.topics?.has(TOPIC)) socket.send(frame);
  }
}

server.listen(PORT, HOST, () => console.log(`stub backend listening on http://${HOST}:${PORT}`));
