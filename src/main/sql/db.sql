-- Schedule database read by the native core (metroCore). Times are seconds since midnight.
BEGIN;

CREATE TABLE info(model INTEGER, version INTEGER);
INSERT INTO info VALUES (1, 2);

-- x, y: schematic drawing coordinates; zone: fare zone name
CREATE TABLE stops(id INTEGER PRIMARY KEY, name TEXT, short_name TEXT, lat REAL, lon REAL, x INTEGER, y INTEGER, zone TEXT);
INSERT INTO stops VALUES
 (1, 'Poniente', 'PON', 39.4700, -0.3800, 50, 400, 'A'),
 (2, 'Almendros', 'ALM', 39.4702, -0.3720, 150, 400, 'A'),
 (3, 'Plaza Faro', 'PFA', 39.4700, -0.3640, 250, 400, 'A'),
 (4, 'Mercado Nuevo', 'MER', 39.4696, -0.3560, 350, 400, 'A'),
 (5, 'Torre Clara', 'TCL', 39.4700, -0.3480, 450, 400, 'A'),
 (6, 'Puerto Seco', 'PSE', 39.4703, -0.3400, 550, 400, 'A'),
 (7, 'Levante', 'LEV', 39.4700, -0.3320, 650, 400, 'A'),
 (8, 'Playa Brava', 'PBR', 39.4730, -0.3240, 750, 350, 'B'),
 (9, 'Colina Norte', 'CNO', 39.4880, -0.3640, 250, 100, 'B'),
 (10, 'Las Moreras', 'MOR', 39.4820, -0.3642, 250, 200, 'A'),
 (11, 'Ermita', 'ERM', 39.4760, -0.3638, 250, 300, 'A'),
 (12, 'Campo Sur', 'CSU', 39.4640, -0.3640, 250, 500, 'A'),
 (13, 'Vega Baja', 'VBA', 39.4580, -0.3645, 250, 600, 'B'),
 (14, 'Universidad', 'UNI', 39.4790, -0.3720, 150, 250, 'A'),
 (15, 'Observatorio', 'OBS', 39.4760, -0.3560, 350, 300, 'A'),
 (16, 'Jardines', 'JAR', 39.4790, -0.3440, 500, 250, 'A'),
 (17, 'Alto del Rio', 'ARI', 39.4778, -0.3320, 650, 270, 'A'),
 (18, 'Salinas', 'SAL', 39.4640, -0.3320, 650, 500, 'B'),
 (19, 'Arenal', 'ARE', 39.4580, -0.3280, 700, 600, 'B'),
 (20, 'Marjal', 'MAR', 39.4520, -0.3240, 750, 700, 'B');

CREATE TABLE entrances(stop_id INTEGER, name TEXT, lat REAL, lon REAL);
INSERT INTO entrances VALUES
 (3, 'Calle Mayor', 39.4704, -0.3645),
 (3, 'Avenida del Puerto', 39.4697, -0.3634),
 (3, 'Plaza Faro Norte', 39.4706, -0.3640);

CREATE TABLE lines(id INTEGER PRIMARY KEY, title TEXT, color TEXT);
INSERT INTO lines VALUES
 (1, 'L1', '#E53935'),
 (2, 'L2', '#1E88E5'),
 (3, 'L3', '#43A047'),
 (4, 'L4', '#FB8C00');

-- Stops of each line in order; time_offset: seconds from the first stop (direction 0 runs by
-- ascending seq, direction 1 the reverse way with the same gaps).
CREATE TABLE line_stops(line_id INTEGER, seq INTEGER, stop_id INTEGER, time_offset INTEGER);
INSERT INTO line_stops VALUES
 (1,1,1,0),(1,2,2,180),(1,3,3,360),(1,4,4,600),(1,5,5,780),(1,6,6,960),(1,7,7,1140),(1,8,8,1260),
 (2,1,9,0),(2,2,10,150),(2,3,11,300),(2,4,3,420),(2,5,12,570),(2,6,13,720),
 (3,1,14,0),(3,2,3,240),(3,3,15,320),(3,4,16,420),(3,5,17,520),(3,6,8,600),
 (4,1,5,0),(4,2,6,180),(4,3,7,360),(4,4,18,540),(4,5,19,720),(4,6,20,900);

-- Intermediate track points between two consecutive stops, listed from from_stop to to_stop.
CREATE TABLE link_points(from_stop INTEGER, to_stop INTEGER, seq INTEGER, lat REAL, lon REAL);
INSERT INTO link_points VALUES
 (3,4,1,39.4690,-0.3610),(3,4,2,39.4688,-0.3585),
 (7,8,1,39.4712,-0.3285),
 (14,3,1,39.4752,-0.3690),
 (16,17,1,39.4800,-0.3380),
 (7,18,1,39.4680,-0.3300),(7,18,2,39.4660,-0.3305);

-- days: one character per weekday, Monday first ('1' = runs that day)
CREATE TABLE services(id INTEGER PRIMARY KEY, name TEXT, days TEXT);
INSERT INTO services VALUES (1, 'Weekday', '1111100'), (2, 'Weekend', '0000011');

CREATE TABLE trips(id INTEGER PRIMARY KEY, line_id INTEGER, service_id INTEGER, direction INTEGER, headsign TEXT, start_time INTEGER);

CREATE TEMP TABLE frequencies(line_id INTEGER, service_id INTEGER, direction INTEGER, first_time INTEGER, last_time INTEGER, headway INTEGER);
INSERT INTO frequencies VALUES
 (1,1,0, 6*3600,      23*3600,      600), (1,1,1, 6*3600+300,  23*3600+300,  600),
 (2,1,0, 6*3600+120,  22*3600+3000, 720), (2,1,1, 6*3600+480,  22*3600+3360, 720),
 (3,1,0, 6*3600+240,  22*3600+2940, 900), (3,1,1, 6*3600+600,  22*3600+3300, 900),
 (4,1,0, 6*3600,      22*3600+2400, 1200), (4,1,1, 6*3600+900, 22*3600+3300, 1200),
 (1,2,0, 7*3600,      23*3600,      900), (1,2,1, 7*3600+300,  23*3600+300,  900),
 (2,2,0, 7*3600+120,  22*3600+3000, 1200), (2,2,1, 7*3600+480, 22*3600+3360, 1200),
 (3,2,0, 7*3600+240,  22*3600+2700, 1200), (3,2,1, 7*3600+600, 22*3600+3000, 1200),
 (4,2,0, 7*3600,      22*3600+1800, 1800), (4,2,1, 7*3600+900, 22*3600+2700, 1800);

INSERT INTO trips(line_id, service_id, direction, headsign, start_time)
WITH RECURSIVE t(line_id, service_id, direction, start_time, last_time, headway) AS (
    SELECT * FROM frequencies
    UNION ALL
    SELECT line_id, service_id, direction, start_time + headway, last_time, headway
    FROM t WHERE start_time + headway <= last_time)
SELECT t.line_id, t.service_id, t.direction, s.name, t.start_time
FROM t JOIN line_stops ls ON ls.line_id = t.line_id AND ls.seq = CASE t.direction
    WHEN 0 THEN (SELECT max(seq) FROM line_stops m WHERE m.line_id = t.line_id) ELSE 1 END
JOIN stops s ON s.id = ls.stop_id
ORDER BY t.service_id, t.line_id, t.direction, t.start_time;

-- zones: the fare zone names a route touches, sorted and joined
CREATE TABLE tariffs(name TEXT, zones TEXT, price REAL);
INSERT INTO tariffs VALUES ('A', 'A', 1.5), ('B', 'B', 1.5), ('AB', 'AB', 2.2);

COMMIT;
