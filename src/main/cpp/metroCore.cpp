// Native core of the metro net: loads db.db (see src/main/sql/db.sql) and serves the native methods
// of com.branero.metro.corecpp.core. Times are seconds since midnight.
#include <jni.h>
#include <sqlite3.h>

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <functional>
#include <map>
#include <mutex>
#include <set>
#include <string>
#include <tuple>
#include <unordered_map>
#include <vector>

namespace {

struct Pt { double lat, lon; };
struct Entr { std::string name; Pt p; };
struct StopE { int id, x, y; std::string name, shortName, zone; Pt p; std::vector<Entr> entrances; std::vector<int> lines, links; jobject obj; };
struct LineE { int id; std::string title, color; std::vector<int> stops, offsets, links[2]; jobject obj; };
struct LinkE { int from, to; std::vector<Pt> path; std::vector<double> cum; jobject obj; };
struct PathE { std::vector<Pt> path; std::vector<int> lines; jobject obj; };
struct TripE { int id, line, service, dir, start; std::string headsign; };
// One hop of one trip; pos is the trip position of the real origin of the hop.
struct Conn { int from, to, dep, arr, trip, pos; };
// One ride: a trip from position `from` to position `to`.
struct Leg {
    int trip, from, to;
    bool operator==(const Leg& o) const { return trip == o.trip && from == o.from && to == o.to; }
};

struct Core {
    std::vector<StopE> stops;
    std::vector<LineE> lines;
    std::vector<LinkE> links;
    std::vector<PathE> paths;
    std::vector<TripE> trips;
    std::map<int, int> stopIdx;
    std::map<std::pair<int, int>, int> linkIdx;
    std::map<int, std::string> serviceDays;
    std::map<std::string, std::pair<std::string, float> > tariffs;
    std::vector<Conn> fw, bw;  // bw: hops mirrored in time (from/to swapped, times negated)
};

enum Kind { STOP, LINE, LINK, PATH, STEP, VEHICLE };
struct Ref { jobject obj; bool weak; int kind, a, b, c; };
struct Cls { jclass cls; jmethodID ctor; };

const int INF = 1 << 29, TRANSFER = 60, MAX_RIDES = 3, MAX_ROUTES = 4, WINDOW = 7200, FIRST_WINDOW = 3600;

std::mutex mtx;
Core* core = nullptr;
// Java objects handed out, by identity hash code.
std::unordered_map<jint, std::vector<Ref> > registry;
size_t transients = 0, purgeAt = 256;

jclass listCls, sysCls;
jmethodID listCtor, listAdd, idHash;
Cls stopC, lineC, linkC, pathC, stepC, vehicleC, routeC, progressC, vposC, tariffC, entranceC, geoC, p2dC;

Cls cls(JNIEnv* env, const char* name, const char* sig) {
    jclass local = env->FindClass(name);
    Cls c = { (jclass) env->NewGlobalRef(local), env->GetMethodID(local, "<init>", sig) };
    env->DeleteLocalRef(local);
    return c;
}

void loadClasses(JNIEnv* env) {
    if (listCls) return;
    Cls l = cls(env, "java/util/ArrayList", "()V");
    listCls = l.cls; listCtor = l.ctor;
    listAdd = env->GetMethodID(listCls, "add", "(Ljava/lang/Object;)Z");
    jclass s = env->FindClass("java/lang/System");
    sysCls = (jclass) env->NewGlobalRef(s);
    idHash = env->GetStaticMethodID(sysCls, "identityHashCode", "(Ljava/lang/Object;)I");
    std::string b("com/branero/metro/corecpp/core/");
    stopC = cls(env, (b + "Stop").c_str(), "()V");
    lineC = cls(env, (b + "Line").c_str(), "()V");
    linkC = cls(env, (b + "Link").c_str(), "()V");
    pathC = cls(env, (b + "drawing/MultilinePath").c_str(), "()V");
    stepC = cls(env, (b + "RouteStep").c_str(), "()V");
    vehicleC = cls(env, (b + "Vehicle").c_str(), "()V");
    routeC = cls(env, (b + "Route").c_str(), "(Ljava/util/List;Lcom/branero/metro/interfaces/Tariff;)V");
    progressC = cls(env, (b + "StepProgress").c_str(),
            "(Lcom/branero/metro/interfaces/Link;IDLcom/branero/metro/interfaces/draw/GeoPoint;I)V");
    vposC = cls(env, (b + "VehiclePosition").c_str(), "(Lcom/branero/metro/interfaces/draw/GeoPoint;I)V");
    tariffC = cls(env, (b + "Tariff").c_str(), "(Ljava/lang/String;F)V");
    entranceC = cls(env, (b + "Entrance").c_str(), "(Ljava/lang/String;Lcom/branero/metro/interfaces/draw/GeoPoint;)V");
    geoC = cls(env, (b + "drawing/GeoPoint").c_str(), "(DD)V");
    p2dC = cls(env, (b + "drawing/Point2d").c_str(), "(II)V");
}

// ---- registry of Java objects made here ----

jint hash(JNIEnv* env, jobject o) {
    jint h = env->CallStaticIntMethod(sysCls, idHash, o);
    env->ExceptionCheck();
    return h;
}

void purge(JNIEnv* env) {
    transients = 0;
    for (auto e = registry.begin(); e != registry.end();) {
        std::vector<Ref>& v = e->second;
        for (size_t i = 0; i < v.size();) {
            if (v[i].weak && env->IsSameObject(v[i].obj, NULL)) {
                env->DeleteWeakGlobalRef(v[i].obj);
                v.erase(v.begin() + i);
            } else {
                transients += v[i].weak;
                i++;
            }
        }
        e = v.empty() ? registry.erase(e) : std::next(e);
    }
    purgeAt = std::max((size_t) 256, transients * 2);
}

// Makes a Java object of class c and records it; long-lived ones get a global ref, per-call ones
// (steps, vehicles) a weak one. Returns a local ref for per-call objects, the global ref otherwise.
jobject make(JNIEnv* env, const Cls& c, int kind, int a, int b = 0, int d = 0, bool weak = false) {
    jobject local = env->NewObject(c.cls, c.ctor);
    jobject ref = weak ? env->NewWeakGlobalRef(local) : env->NewGlobalRef(local);
    registry[hash(env, local)].push_back(Ref{ ref, weak, kind, a, b, d });
    if (weak && ++transients >= purgeAt) purge(env);
    if (weak) return local;
    env->DeleteLocalRef(local);
    return ref;
}

const Ref* find(JNIEnv* env, jobject o) {
    auto it = registry.find(hash(env, o));
    if (it == registry.end()) return nullptr;
    for (const Ref& r : it->second)
        if (env->IsSameObject(r.obj, o)) return &r;
    return nullptr;
}

typedef std::tuple<int, int, int> Key;

// What identifies a long-lived entity across reloads: stop id, line id, stop ids of a link, path index.
Key keyOf(int kind, int i) {
    if (kind == STOP) return Key(kind, core->stops[i].id, 0);
    if (kind == LINE) return Key(kind, core->lines[i].id, 0);
    if (kind == LINK) return Key(kind, core->stops[core->links[i].from].id, core->stops[core->links[i].to].id);
    return Key(kind, i, 0);
}

// Frees the net and its refs; with keep, the long-lived objects are moved there instead, so a
// reload can hand the same Java objects out again.
void clean(JNIEnv* env, std::map<Key, jobject>* keep) {
    for (auto& e : registry)
        for (Ref& r : e.second) {
            if (r.weak) env->DeleteWeakGlobalRef(r.obj);
            else if (keep) (*keep)[keyOf(r.kind, r.a)] = r.obj;
            else env->DeleteGlobalRef(r.obj);
        }
    registry.clear();
    transients = 0;
    delete core;
    core = nullptr;
}

// ---- Java value helpers ----

jobject newList(JNIEnv* env) { return env->NewObject(listCls, listCtor); }

// Adds obj to list and drops the local ref (global refs are re-wrapped as locals first).
void add(JNIEnv* env, jobject list, jobject obj, bool global = false) {
    if (global) obj = env->NewLocalRef(obj);
    env->CallBooleanMethod(list, listAdd, obj);
    env->ExceptionCheck();
    env->DeleteLocalRef(obj);
}

jobject geo(JNIEnv* env, const Pt& p) { return env->NewObject(geoC.cls, geoC.ctor, p.lat, p.lon); }

jobject geoList(JNIEnv* env, const std::vector<Pt>& pts) {
    jobject list = newList(env);
    for (const Pt& p : pts) add(env, list, geo(env, p));
    return list;
}

jstring str(JNIEnv* env, const std::string& s) { return env->NewStringUTF(s.c_str()); }

jobject local(JNIEnv* env, jobject global) { return env->NewLocalRef(global); }

// ---- geometry ----

double dist(const Pt& a, const Pt& b) {
    double dx = (b.lon - a.lon) * 111320 * std::cos((a.lat + b.lat) / 2 * M_PI / 180), dy = (b.lat - a.lat) * 110540;
    return std::sqrt(dx * dx + dy * dy);
}

// Compass bearing from a to b in whole degrees, 0 = north, clockwise.
int bearing(const Pt& a, const Pt& b) {
    double r = M_PI / 180, l1 = a.lat * r, l2 = b.lat * r, dl = (b.lon - a.lon) * r;
    double deg = std::atan2(std::sin(dl) * std::cos(l2), std::cos(l1) * std::sin(l2) - std::sin(l1) * std::cos(l2) * std::cos(dl)) / r;
    return ((int) std::lround(deg) + 360) % 360;
}

// ---- trips ----

int tripStop(const TripE& t, int pos) {
    const LineE& l = core->lines[t.line];
    return l.stops[t.dir ? l.stops.size() - 1 - pos : pos];
}

int tripTime(const TripE& t, int pos) {
    const std::vector<int>& o = core->lines[t.line].offsets;
    return t.start + (t.dir ? o.back() - o[o.size() - 1 - pos] : o[pos]);
}

int tripLink(const TripE& t, int pos) { return core->lines[t.line].links[t.dir][pos]; }

int tripLength(const TripE& t) { return core->lines[t.line].stops.size(); }

struct Prog { int pos; double frac; Pt p; int angle; };

// Where trip t is at time `time` within its positions from..to (clamped to both ends).
Prog progress(const TripE& t, int from, int to, int time) {
    int i = from;
    while (i < to - 1 && time >= tripTime(t, i + 1)) i++;
    int t0 = tripTime(t, i), t1 = tripTime(t, i + 1);
    double f = time <= t0 ? 0 : time >= t1 ? 1 : double(time - t0) / (t1 - t0);
    const LinkE& l = core->links[tripLink(t, i)];
    double d = f * l.cum.back();
    size_t k = 1;
    while (k < l.path.size() - 1 && l.cum[k] < d) k++;
    const Pt &a = l.path[k - 1], &b = l.path[k];
    double seg = l.cum[k] - l.cum[k - 1], g = seg > 0 ? std::min(1.0, std::max(0.0, (d - l.cum[k - 1]) / seg)) : 0;
    return Prog{ i, f, Pt{ a.lat + (b.lat - a.lat) * g, a.lon + (b.lon - a.lon) * g }, bearing(a, b) };
}

// Trips whose service runs on date "dd/MM/yy".
std::vector<char> activeTrips(JNIEnv* env, jstring jdate) {
    const char* s = env->GetStringUTFChars(jdate, nullptr);
    int d = 1, m = 1, y = 0;
    sscanf(s, "%d/%d/%d", &d, &m, &y);
    env->ReleaseStringUTFChars(jdate, s);
    if (y < 100) y += 2000;
    static const int t[] = { 0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4 };
    if (m < 3) y--;
    int monday0 = ((y + y / 4 - y / 100 + y / 400 + t[m - 1] + d) % 7 + 6) % 7;
    std::vector<char> act(core->trips.size());
    for (size_t i = 0; i < act.size(); i++) act[i] = core->serviceDays[core->trips[i].service][monday0] == '1';
    return act;
}

// ---- loading ----

void query(sqlite3* db, const char* sql, const std::function<void(sqlite3_stmt*)>& row) {
    sqlite3_stmt* st;
    if (sqlite3_prepare_v2(db, sql, -1, &st, nullptr) != SQLITE_OK) return;
    while (sqlite3_step(st) == SQLITE_ROW) row(st);
    sqlite3_finalize(st);
}

std::string text(sqlite3_stmt* st, int i) {
    const unsigned char* t = sqlite3_column_text(st, i);
    return t ? (const char*) t : "";
}

int addLink(std::map<std::pair<int, int>, std::vector<Pt> >& pts, int a, int b) {
    auto key = std::make_pair(a, b);
    auto it = core->linkIdx.find(key);
    if (it != core->linkIdx.end()) return it->second;
    LinkE l;
    l.from = a; l.to = b;
    l.path.push_back(core->stops[a].p);
    auto fwd = pts.find(key);
    auto rev = pts.find(std::make_pair(b, a));
    if (fwd != pts.end()) l.path.insert(l.path.end(), fwd->second.begin(), fwd->second.end());
    else if (rev != pts.end()) l.path.insert(l.path.end(), rev->second.rbegin(), rev->second.rend());
    l.path.push_back(core->stops[b].p);
    l.cum.push_back(0);
    for (size_t i = 1; i < l.path.size(); i++) l.cum.push_back(l.cum.back() + dist(l.path[i - 1], l.path[i]));
    core->links.push_back(l);
    core->stops[a].links.push_back(core->links.size() - 1);
    core->stops[b].links.push_back(core->links.size() - 1);
    return core->linkIdx[key] = core->links.size() - 1;
}

// Appends the geometry of link li to path, skipping the point shared with the previous link.
void appendLink(std::vector<Pt>& path, int li) {
    const std::vector<Pt>& p = core->links[li].path;
    path.insert(path.end(), p.begin() + (path.empty() ? 0 : 1), p.end());
}

bool load(const char* file) {
    sqlite3* db;
    if (sqlite3_open_v2(file, &db, SQLITE_OPEN_READONLY, nullptr) != SQLITE_OK) {
        sqlite3_close(db);
        return false;
    }
    core = new Core();
    Core& c = *core;
    query(db, "SELECT id, name, short_name, lat, lon, x, y, zone FROM stops ORDER BY id", [&](sqlite3_stmt* s) {
        StopE e;
        e.id = sqlite3_column_int(s, 0); e.name = text(s, 1); e.shortName = text(s, 2);
        e.p = Pt{ sqlite3_column_double(s, 3), sqlite3_column_double(s, 4) };
        e.x = sqlite3_column_int(s, 5); e.y = sqlite3_column_int(s, 6); e.zone = text(s, 7);
        c.stopIdx[e.id] = c.stops.size();
        c.stops.push_back(e);
    });
    query(db, "SELECT stop_id, name, lat, lon FROM entrances ORDER BY rowid", [&](sqlite3_stmt* s) {
        c.stops[c.stopIdx[sqlite3_column_int(s, 0)]].entrances.push_back(
                Entr{ text(s, 1), Pt{ sqlite3_column_double(s, 2), sqlite3_column_double(s, 3) } });
    });
    std::map<int, int> lineIdx;
    query(db, "SELECT id, title, color FROM lines ORDER BY id", [&](sqlite3_stmt* s) {
        LineE l;
        l.id = sqlite3_column_int(s, 0); l.title = text(s, 1); l.color = text(s, 2);
        lineIdx[l.id] = c.lines.size();
        c.lines.push_back(l);
    });
    query(db, "SELECT line_id, stop_id, time_offset FROM line_stops ORDER BY line_id, seq", [&](sqlite3_stmt* s) {
        LineE& l = c.lines[lineIdx[sqlite3_column_int(s, 0)]];
        l.stops.push_back(c.stopIdx[sqlite3_column_int(s, 1)]);
        l.offsets.push_back(sqlite3_column_int(s, 2));
    });
    std::map<std::pair<int, int>, std::vector<Pt> > pts;
    query(db, "SELECT from_stop, to_stop, lat, lon FROM link_points ORDER BY from_stop, to_stop, seq", [&](sqlite3_stmt* s) {
        pts[std::make_pair(c.stopIdx[sqlite3_column_int(s, 0)], c.stopIdx[sqlite3_column_int(s, 1)])].push_back(
                Pt{ sqlite3_column_double(s, 2), sqlite3_column_double(s, 3) });
    });
    query(db, "SELECT id, days FROM services", [&](sqlite3_stmt* s) { c.serviceDays[sqlite3_column_int(s, 0)] = text(s, 1); });
    query(db, "SELECT id, line_id, service_id, direction, headsign, start_time FROM trips ORDER BY id", [&](sqlite3_stmt* s) {
        c.trips.push_back(TripE{ sqlite3_column_int(s, 0), lineIdx[sqlite3_column_int(s, 1)], sqlite3_column_int(s, 2),
                sqlite3_column_int(s, 3), sqlite3_column_int(s, 5), text(s, 4) });
    });
    query(db, "SELECT zones, name, price FROM tariffs", [&](sqlite3_stmt* s) {
        c.tariffs[text(s, 0)] = std::make_pair(text(s, 1), (float) sqlite3_column_double(s, 2));
    });
    sqlite3_close(db);

    for (size_t li = 0; li < c.lines.size(); li++) {
        LineE& l = c.lines[li];
        size_t n = l.stops.size();
        for (size_t i = 0; i + 1 < n; i++) {
            l.links[0].push_back(addLink(pts, l.stops[i], l.stops[i + 1]));
            l.links[1].push_back(addLink(pts, l.stops[n - 1 - i], l.stops[n - 2 - i]));
        }
        for (int s : l.stops)
            if (std::find(c.stops[s].lines.begin(), c.stops[s].lines.end(), (int) li) == c.stops[s].lines.end())
                c.stops[s].lines.push_back(li);
    }
    for (size_t ti = 0; ti < c.trips.size(); ti++) {
        const TripE& t = c.trips[ti];
        for (int i = 0; i + 1 < tripLength(t); i++) {
            int a = tripStop(t, i), b = tripStop(t, i + 1), ta = tripTime(t, i), tb = tripTime(t, i + 1);
            c.fw.push_back(Conn{ a, b, ta, tb, (int) ti, i });
            c.bw.push_back(Conn{ b, a, -tb, -ta, (int) ti, i });
        }
    }
    auto byTime = [](const Conn& x, const Conn& y) { return x.dep < y.dep || (x.dep == y.dep && x.arr < y.arr); };
    std::sort(c.fw.begin(), c.fw.end(), byTime);
    std::sort(c.bw.begin(), c.bw.end(), byTime);

    // Drawing paths: maximal runs of a line's segments run by the same set of lines.
    std::map<std::pair<int, int>, std::vector<int> > segLines;
    for (size_t li = 0; li < c.lines.size(); li++)
        for (size_t i = 0; i + 1 < c.lines[li].stops.size(); i++) {
            int a = c.lines[li].stops[i], b = c.lines[li].stops[i + 1];
            segLines[std::make_pair(std::min(a, b), std::max(a, b))].push_back(li);
        }
    std::set<std::pair<int, int> > done;
    for (const LineE& l : c.lines) {
        PathE* cur = nullptr;
        for (size_t i = 0; i + 1 < l.stops.size(); i++) {
            auto key = std::make_pair(std::min(l.stops[i], l.stops[i + 1]), std::max(l.stops[i], l.stops[i + 1]));
            if (!done.insert(key).second) { cur = nullptr; continue; }
            if (!cur || cur->lines != segLines[key]) {
                c.paths.push_back(PathE());
                cur = &c.paths.back();
                cur->lines = segLines[key];
            }
            appendLink(cur->path, l.links[0][i]);
        }
    }
    return true;
}

// The object of entity i: a kept one of a previous load when its key matches, else a new one.
jobject entityObject(JNIEnv* env, std::map<Key, jobject>& kept, const Cls& c, int kind, int i) {
    auto it = kept.find(keyOf(kind, i));
    if (it == kept.end()) return make(env, c, kind, i);
    jobject ref = it->second;
    registry[hash(env, ref)].push_back(Ref{ ref, false, kind, i, 0, 0 });
    kept.erase(it);
    return ref;
}

void makeObjects(JNIEnv* env, std::map<Key, jobject>& kept) {
    for (size_t i = 0; i < core->stops.size(); i++) core->stops[i].obj = entityObject(env, kept, stopC, STOP, i);
    for (size_t i = 0; i < core->lines.size(); i++) core->lines[i].obj = entityObject(env, kept, lineC, LINE, i);
    for (size_t i = 0; i < core->links.size(); i++) core->links[i].obj = entityObject(env, kept, linkC, LINK, i);
    for (size_t i = 0; i < core->paths.size(); i++) core->paths[i].obj = entityObject(env, kept, pathC, PATH, i);
}

// ---- route search ----

struct Ptr { int b, a, round; };

// Earliest arrival at d leaving o at or after tau with at most K rides, scanning connections C
// (connection scan by rounds). On the mirrored connections it gives the latest departure instead.
// legs receives the rides in real time order.
bool earliest(const std::vector<Conn>& C, bool mirrored, int o, int d, int tau, int K, const std::vector<char>& act,
        std::vector<Leg>& legs) {
    size_t n = core->stops.size();
    std::vector<std::vector<int> > arr(K + 1, std::vector<int>(n, INF));
    std::vector<std::vector<Ptr> > ptr(K + 1, std::vector<Ptr>(n, Ptr{ -1, -1, 0 }));
    std::vector<int> boarded(core->trips.size());
    arr[0][o] = tau;
    size_t first = std::lower_bound(C.begin(), C.end(), tau, [](const Conn& c, int t) { return c.dep < t; }) - C.begin();
    for (int k = 1; k <= K; k++) {
        arr[k] = arr[k - 1];
        ptr[k] = ptr[k - 1];
        std::fill(boarded.begin(), boarded.end(), -1);
        for (size_t i = first; i < C.size() && C[i].dep < arr[k][d]; i++) {
            const Conn& c = C[i];
            if (!act[c.trip]) continue;
            int at = arr[k - 1][c.from];
            if (boarded[c.trip] < 0 && at < INF && at + (c.from == o ? 0 : TRANSFER) <= c.dep) boarded[c.trip] = i;
            if (boarded[c.trip] >= 0 && c.arr < arr[k][c.to]) {
                arr[k][c.to] = c.arr;
                ptr[k][c.to] = Ptr{ boarded[c.trip], (int) i, k };
            }
        }
    }
    if (arr[K][d] == INF) return false;
    legs.clear();
    for (Ptr p = ptr[K][d]; p.b >= 0; p = ptr[p.round - 1][C[p.b].from]) {
        const Conn &b = C[p.b], &a = C[p.a];
        legs.push_back(mirrored ? Leg{ b.trip, a.pos, b.pos + 1 } : Leg{ b.trip, b.pos, a.pos + 1 });
    }
    if (!mirrored) std::reverse(legs.begin(), legs.end());
    return true;
}

int legsStart(const std::vector<Leg>& l) { return tripTime(core->trips[l.front().trip], l.front().from); }
int legsEnd(const std::vector<Leg>& l) { return tripTime(core->trips[l.back().trip], l.back().to); }

// A candidate journey; sdep/sarr are its departure/arrival in search time (negated real
// arrival/departure for REVERSE searches, which run backwards from the destination).
struct Cand { std::vector<Leg> legs; int sdep, sarr; };

std::vector<Cand> findRoutes(int O, int D, int time, bool reverse, int mode, const std::vector<char>& act) {
    const std::vector<Conn>& S = reverse ? core->bw : core->fw;
    const std::vector<Conn>& T = reverse ? core->fw : core->bw;
    int so = reverse ? D : O, sd = reverse ? O : D, tau0 = reverse ? -time : time;
    std::vector<Cand> cands;
    // For each ride limit, successive journeys that are best in departure and arrival.
    for (int k = 1; k <= MAX_RIDES; k++) {
        int tau = tau0;
        for (int n = 0; n < 16; n++) {
            std::vector<Leg> first, best;
            if (!earliest(S, reverse, so, sd, tau, k, act, first)) break;
            int sarr = reverse ? -legsStart(first) : legsEnd(first);
            earliest(T, !reverse, sd, so, -sarr, k, act, best);
            Cand c = { best, reverse ? -legsEnd(best) : legsStart(best), reverse ? -legsStart(best) : legsEnd(best) };
            if (c.sdep > tau0 + WINDOW) break;
            bool dup = false;
            for (const Cand& o : cands) dup = dup || o.legs == c.legs;
            if (!dup) cands.push_back(c);
            tau = c.sdep + 1;
        }
    }
    auto key = [mode](const Cand& c) {
        int rides = c.legs.size(), dur = c.sarr - c.sdep;
        if (mode == 0) return std::make_tuple(dur, c.sarr, rides);
        if (mode == 1) return std::make_tuple(rides, c.sarr, dur);
        return std::make_tuple(c.sarr, rides, dur);
    };
    // The best by mode leaving within the first window, then the best of those leaving after it.
    std::vector<Cand> chosen;
    int after = tau0 - 1;
    while ((int) chosen.size() < MAX_ROUTES) {
        const Cand* best = nullptr;
        for (const Cand& c : cands)
            if (c.sdep > after && (!chosen.empty() || c.sdep <= tau0 + FIRST_WINDOW) && (!best || key(c) < key(*best))) best = &c;
        if (!best) break;
        chosen.push_back(*best);
        after = best->sdep;
    }
    return chosen;
}

jobject tariff(JNIEnv* env, const std::vector<Leg>& legs) {
    std::set<std::string> zones;
    for (const Leg& l : legs)
        for (int p = l.from; p <= l.to; p++) zones.insert(core->stops[tripStop(core->trips[l.trip], p)].zone);
    std::string key;
    for (const std::string& z : zones) key += z;
    auto it = core->tariffs.find(key);
    jstring name = str(env, it != core->tariffs.end() ? it->second.first : key);
    jobject t = env->NewObject(tariffC.cls, tariffC.ctor, name, it != core->tariffs.end() ? it->second.second : 0.0f);
    env->DeleteLocalRef(name);
    return t;
}

// Looks up the entity behind a Java object made here.
#define ENTITY(K) \
    std::lock_guard<std::mutex> lock(mtx); \
    const Ref* r = core ? find(env, thiz) : nullptr; \
    if (!r || r->kind != K) return 0;

const TripE& trip(const Ref* r) { return core->trips[r->a]; }

}  // namespace

extern "C" {

// ---- Net ----

JNIEXPORT void JNICALL Java_com_branero_metro_corecpp_core_Net_init(JNIEnv* env, jobject, jstring path) {
    std::lock_guard<std::mutex> lock(mtx);
    loadClasses(env);
    std::map<Key, jobject> kept;
    clean(env, &kept);
    const char* p = env->GetStringUTFChars(path, nullptr);
    bool ok = load(p);
    env->ReleaseStringUTFChars(path, p);
    if (ok) makeObjects(env, kept);
    else env->ThrowNew(env->FindClass("java/lang/RuntimeException"), "Cannot open schedule database");
    for (auto& e : kept) env->DeleteGlobalRef(e.second);
}

JNIEXPORT void JNICALL Java_com_branero_metro_corecpp_core_Net_clean(JNIEnv* env, jobject) {
    std::lock_guard<std::mutex> lock(mtx);
    clean(env, nullptr);
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Net_getStops(JNIEnv* env, jobject) {
    std::lock_guard<std::mutex> lock(mtx);
    jobject list = newList(env);
    for (const StopE& s : core->stops) add(env, list, s.obj, true);
    return list;
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Net_getLines(JNIEnv* env, jobject) {
    std::lock_guard<std::mutex> lock(mtx);
    jobject list = newList(env);
    for (const LineE& l : core->lines) add(env, list, l.obj, true);
    return list;
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Net_getDrawingPaths(JNIEnv* env, jobject) {
    std::lock_guard<std::mutex> lock(mtx);
    jobject list = newList(env);
    for (const PathE& p : core->paths) add(env, list, p.obj, true);
    return list;
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Net_getStopById(JNIEnv* env, jobject, jint id) {
    std::lock_guard<std::mutex> lock(mtx);
    auto it = core->stopIdx.find(id);
    return it == core->stopIdx.end() ? nullptr : local(env, core->stops[it->second].obj);
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Net_getVehiclesInDayAndTime(JNIEnv* env, jobject, jstring date,
        jint time) {
    std::lock_guard<std::mutex> lock(mtx);
    std::vector<char> act = activeTrips(env, date);
    jobject list = newList(env);
    for (size_t i = 0; i < core->trips.size(); i++) {
        const TripE& t = core->trips[i];
        if (act[i] && tripTime(t, 0) <= time && time <= tripTime(t, tripLength(t) - 1))
            add(env, list, make(env, vehicleC, VEHICLE, i, 0, 0, true));
    }
    return list;
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Net_calculateRoute(JNIEnv* env, jobject, jint origin,
        jint destination, jstring date, jint time, jint type, jint mode) {
    std::lock_guard<std::mutex> lock(mtx);
    jobject list = newList(env);
    auto o = core->stopIdx.find(origin), d = core->stopIdx.find(destination);
    if (o == core->stopIdx.end() || d == core->stopIdx.end() || origin == destination) return list;
    for (const Cand& c : findRoutes(o->second, d->second, time, type == 1, mode, activeTrips(env, date))) {
        jobject steps = newList(env);
        for (const Leg& l : c.legs) add(env, steps, make(env, stepC, STEP, l.trip, l.from, l.to, true));
        jobject t = tariff(env, c.legs);
        add(env, list, env->NewObject(routeC.cls, routeC.ctor, steps, t));
        env->DeleteLocalRef(steps);
        env->DeleteLocalRef(t);
    }
    return list;
}

// ---- Stop ----

JNIEXPORT jint JNICALL Java_com_branero_metro_corecpp_core_Stop_getId(JNIEnv* env, jobject thiz) {
    ENTITY(STOP)
    return core->stops[r->a].id;
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Stop_getPoint2d(JNIEnv* env, jobject thiz) {
    ENTITY(STOP)
    const StopE& s = core->stops[r->a];
    return env->NewObject(p2dC.cls, p2dC.ctor, s.x, s.y);
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Stop_getGeoPoint(JNIEnv* env, jobject thiz) {
    ENTITY(STOP)
    return geo(env, core->stops[r->a].p);
}

JNIEXPORT jstring JNICALL Java_com_branero_metro_corecpp_core_Stop_getName(JNIEnv* env, jobject thiz) {
    ENTITY(STOP)
    return str(env, core->stops[r->a].name);
}

JNIEXPORT jstring JNICALL Java_com_branero_metro_corecpp_core_Stop_getShortName(JNIEnv* env, jobject thiz) {
    ENTITY(STOP)
    return str(env, core->stops[r->a].shortName);
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Stop_getEntrances(JNIEnv* env, jobject thiz) {
    ENTITY(STOP)
    jobject list = newList(env);
    for (const Entr& e : core->stops[r->a].entrances) {
        jstring name = str(env, e.name);
        jobject g = geo(env, e.p);
        add(env, list, env->NewObject(entranceC.cls, entranceC.ctor, name, g));
        env->DeleteLocalRef(name);
        env->DeleteLocalRef(g);
    }
    return list;
}

JNIEXPORT jobjectArray JNICALL Java_com_branero_metro_corecpp_core_Stop_getLinksArray(JNIEnv* env, jobject thiz) {
    ENTITY(STOP)
    const std::vector<int>& links = core->stops[r->a].links;
    jobjectArray a = env->NewObjectArray(links.size(), linkC.cls, nullptr);
    for (size_t i = 0; i < links.size(); i++) env->SetObjectArrayElement(a, i, core->links[links[i]].obj);
    return a;
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Stop_getLines(JNIEnv* env, jobject thiz) {
    ENTITY(STOP)
    jobject list = newList(env);
    for (int l : core->stops[r->a].lines) add(env, list, core->lines[l].obj, true);
    return list;
}

// ---- Line ----

JNIEXPORT jint JNICALL Java_com_branero_metro_corecpp_core_Line_getId(JNIEnv* env, jobject thiz) {
    ENTITY(LINE)
    return core->lines[r->a].id;
}

JNIEXPORT jstring JNICALL Java_com_branero_metro_corecpp_core_Line_getTitle(JNIEnv* env, jobject thiz) {
    ENTITY(LINE)
    return str(env, core->lines[r->a].title);
}

JNIEXPORT jstring JNICALL Java_com_branero_metro_corecpp_core_Line_getHtmlColor(JNIEnv* env, jobject thiz) {
    ENTITY(LINE)
    return str(env, core->lines[r->a].color);
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Line_getDrawingPaths(JNIEnv* env, jobject thiz) {
    ENTITY(LINE)
    std::vector<Pt> path;
    for (int li : core->lines[r->a].links[0]) appendLink(path, li);
    jobject list = newList(env);
    add(env, list, geoList(env, path));
    return list;
}

// ---- Link ----

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Link_getOrigin(JNIEnv* env, jobject thiz) {
    ENTITY(LINK)
    return local(env, core->stops[core->links[r->a].from].obj);
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Link_getDestination(JNIEnv* env, jobject thiz) {
    ENTITY(LINK)
    return local(env, core->stops[core->links[r->a].to].obj);
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Link_getPath(JNIEnv* env, jobject thiz) {
    ENTITY(LINK)
    return geoList(env, core->links[r->a].path);
}

// ---- MultilinePath ----

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_drawing_MultilinePath_getPath(JNIEnv* env, jobject thiz) {
    ENTITY(PATH)
    return geoList(env, core->paths[r->a].path);
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_drawing_MultilinePath_getLines(JNIEnv* env, jobject thiz) {
    ENTITY(PATH)
    jobject list = newList(env);
    for (int l : core->paths[r->a].lines) add(env, list, core->lines[l].obj, true);
    return list;
}

// ---- RouteStep (a = trip, b = first position, c = last position) ----

JNIEXPORT jint JNICALL Java_com_branero_metro_corecpp_core_RouteStep_getStartTime(JNIEnv* env, jobject thiz) {
    ENTITY(STEP)
    return tripTime(trip(r), r->b);
}

JNIEXPORT jint JNICALL Java_com_branero_metro_corecpp_core_RouteStep_getEndTIme(JNIEnv* env, jobject thiz) {
    ENTITY(STEP)
    return tripTime(trip(r), r->c);
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_RouteStep_getLine(JNIEnv* env, jobject thiz) {
    ENTITY(STEP)
    return local(env, core->lines[trip(r).line].obj);
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_RouteStep_getLinks(JNIEnv* env, jobject thiz) {
    ENTITY(STEP)
    jobject list = newList(env);
    for (int p = r->b; p < r->c; p++) add(env, list, core->links[tripLink(trip(r), p)].obj, true);
    return list;
}

JNIEXPORT jstring JNICALL Java_com_branero_metro_corecpp_core_RouteStep_getVehicleHeader(JNIEnv* env, jobject thiz) {
    ENTITY(STEP)
    return str(env, trip(r).headsign);
}

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_RouteStep_getStepProgress(JNIEnv* env, jobject thiz, jint time) {
    ENTITY(STEP)
    Prog p = progress(trip(r), r->b, r->c, time);
    jobject g = geo(env, p.p), link = local(env, core->links[tripLink(trip(r), p.pos)].obj);
    jobject res = env->NewObject(progressC.cls, progressC.ctor, link, p.pos - r->b, p.frac, g, p.angle);
    env->DeleteLocalRef(g);
    env->DeleteLocalRef(link);
    return res;
}

// ---- Vehicle (a = trip) ----

JNIEXPORT jobject JNICALL Java_com_branero_metro_corecpp_core_Vehicle_getPositionInTime(JNIEnv* env, jobject thiz, jint time) {
    ENTITY(VEHICLE)
    Prog p = progress(trip(r), 0, tripLength(trip(r)) - 1, time);
    jobject g = geo(env, p.p);
    jobject res = env->NewObject(vposC.cls, vposC.ctor, g, p.angle);
    env->DeleteLocalRef(g);
    return res;
}

JNIEXPORT jint JNICALL Java_com_branero_metro_corecpp_core_Vehicle_getStartTime(JNIEnv* env, jobject thiz) {
    ENTITY(VEHICLE)
    return trip(r).start;
}

JNIEXPORT jint JNICALL Java_com_branero_metro_corecpp_core_Vehicle_getId(JNIEnv* env, jobject thiz) {
    ENTITY(VEHICLE)
    return trip(r).id;
}

}  // extern "C"
