// Stand-in for the app's REST server, which can't be had here. It answers the endpoints that
// utils/ServerClient calls, with JSON objects, on 127.0.0.1 at a free port, working on the users,
// catalogs, points of sale, sales and visits of data.json beside it; what it is sent changes them
// in memory only. Tests and the start command run it in-process and point the app at baseUrl().
package pdvapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Every public method and the request handler are synchronized on the server, so the HttpServer
 * thread and callers of pdvs, received or reset take turns on data, uploads and received.
 */
public final class PdvApiServer {
    /**
     * The lists in data that getData copies out, each under its own name.
     */
    private static final String[] CATALOGOS = {"Sectores", "Segmentos", "Operadores", "Canales", "Distribuidores",
            "Supervisores", "Gestores", "ListaMDN"};
    /**
     * getPromedios answers one entry per operator named here, each averaging the sale fields in
     * PROMEDIOS, which every sale record must hold as numbers.
     */
    private static final String[] OPERADORES = {"Movistar", "Claro", "Kolbi", "Otros"};
    private static final String[] PROMEDIOS = {"Prepago", "Postpago", "Recarga", "B2H"};

    /** Search filters of BuscarPdvActivity that narrow by a point-of-sale field when not 0. */
    private static final String[][] FILTROS_ID = {{"sectorId", "Sector"}, {"canalId", "Canal"},
            {"segmentoId", "Segmento"}, {"distribuidorId", "Distribuidor"}, {"categoria", "Categoria"},
            {"supervisorPDV", "Supervisor"}, {"gestorPDV", "Gestor"}};
    /** Search flags that, when 1, keep only the points of sale whose field is true. */
    private static final String[][] FILTROS_FLAG = {{"operador_movistar", "Oper_Movistar"},
            {"operador_claro", "Oper_Claro"}, {"operador_kolbi", "Oper_Kolbi"}, {"operador_otros", "Oper_Otros"},
            {"prodVenta_recarga", "Opc_Recarga"}, {"prodVenta_prepago", "Opc_Prepago"},
            {"prodVenta_postpago", "Opc_Postpago"}, {"prodVenta_b2h", "Opc_B2H"}};

    /** What the two form pages send (NewPdv1Fragment, NewPdv2Fragment), the field it sets and how. */
    private static final String[][] CAMPOS = {{"nombrepdv", "Nombre", "text"}, {"codigopdv", "Codigo", "text"},
            {"contacto", "Contacto", "text"}, {"telefono", "Telefono", "text"}, {"numeroMdn", "Mdn", "text"},
            {"direccion", "Direccion", "text"}, {"segmento", "Segmento", "int"}, {"operador", "Operador", "int"},
            {"canal", "Canal", "int"}, {"distribuidor", "Distribuidor", "int"}, {"categoria", "Categoria", "int"},
            {"tipoRecarga", "TipoRecarga", "int"}, {"supervisor", "Supervisor", "int"}, {"gestor", "Gestor", "int"},
            {"sector", "Sector", "int"}, {"prodVentaRecarga", "Opc_Recarga", "flag"},
            {"prodVentaPrepago", "Opc_Prepago", "flag"}, {"prodVentaPostpago", "Opc_Postpago", "flag"},
            {"prodVentaB2H", "Opc_B2H", "flag"}, {"activo", "Activo", "flag"}, {"diaLunes", "Dia_Lunes", "flag"},
            {"diaMartes", "Dia_Martes", "flag"}, {"diaMiercoles", "Dia_Miercoles", "flag"},
            {"diaJueves", "Dia_Jueves", "flag"}, {"diaViernes", "Dia_Viernes", "flag"},
            {"diaSabado", "Dia_Sabado", "flag"}, {"operador_movistar", "Oper_Movistar", "flag"},
            {"operador_claro", "Oper_Claro", "flag"}, {"operador_kolbi", "Oper_Kolbi", "flag"},
            {"operador_otros", "Oper_Otros", "flag"}, {"lat", "Lat", "number"}, {"lng", "Lon", "number"}};

    private final Gson gson = new Gson();
    private final HttpServer server;
    /**
     * Uploaded images by file name, served under img/ ahead of any bundled image of the same name.
     */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /**
     * Every form, per endpoint path, kept whether or not the request succeeded.
     */
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    /**
     * The working copy of data.json, which savePdv and updatePdv change.
     */
    private JsonObject data;

    private PdvApiServer() throws IOException {
        // Port 0 lets the system pick a free port, which baseUrl reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at the root, so every path reaches handle.
        server.createContext("/", this::handle);
        // Data is loaded before start, so no request can find it empty.
        reset();
        server.start();
    }

    public static PdvApiServer start() throws IOException {
        return new PdvApiServer();
    }

    public String baseUrl() {
        // Ends in a slash so an endpoint name can be appended as it is, as in baseUrl() +
        // "getData".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** Goes back to the data of data.json, forgetting every change and upload. */
    public synchronized void reset() {
        try (InputStream in = PdvApiServer.class.getResourceAsStream("data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        uploads.clear();
        received.clear();
    }

    /** The stored points of sale, as they are now. */
    public synchronized JsonArray pdvs() {
        // A deep copy, so callers can read or change it without touching the stored points of
        // sale.
        return data.getAsJsonArray("Pdvs").deepCopy();
    }

    /** The forms received at an endpoint since the last reset, oldest first. */
    public synchronized List<Map<String, String>> received(String endpoint) {
        // A new list on each call; an endpoint that was never hit gives an empty one.
        return new ArrayList<>(received.getOrDefault(endpoint, new ArrayList<>()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // Drops the leading slash: /getPdv becomes getPdv, the name that answer and received use.
        String path = exchange.getRequestURI().getPath().substring(1);
        // Image requests are served from the stored bytes and are neither parsed nor recorded.
        if (path.startsWith("img/")) {
            byte[] image = image(path.substring(4));
            send(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
            return;
        }
        Map<String, String> form = new HashMap<>();
        // The query is parsed first, then the body, into one map, so a key found in both keeps the
        // body's value.
        parseForm(exchange.getRequestURI().getRawQuery(), form);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        // Recorded before answering, so unknown endpoints and failing requests still count in
        // received.
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(form);
        JsonObject answer;
        try {
            answer = answer(path, form);
        } catch (RuntimeException e) {
            // A missing field or a malformed number or JSON throws inside answer and comes back as
            // an ERROR object with status 200.
            answer = error("Solicitud no válida.");
        }
        // Only an endpoint that answer doesn't know gives 404; every ERROR that answer returns
        // still goes out as 200.
        int status = answer == null ? 404 : 200;
        String body = gson.toJson(answer == null ? error("No existe " + path) : answer);
        send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject answer(String endpoint, Map<String, String> form) {
        switch (endpoint) {
            case "login":
                return login(form.get("usuario"), form.get("passw"));
            case "getData":
                JsonObject catalogos = new JsonObject();
                for (String nombre : CATALOGOS) {
                    catalogos.add(nombre, data.get(nombre).deepCopy());
                }
                return catalogos;
            case "getPdv":
                return resultado(getPdv(form));
            case "getMiRuta":
                // The route is every point of sale the user may see, chosen by the same rule as
                // getPdv.
                return resultado(delUsuario(form.get("usuario"), form.get("rol")));
            case "getRutas":
                return resultado(getRutas(form.get("usuario")));
            case "getPromedios":
                return getPromedios(Integer.parseInt(form.get("pdvid")));
            case "validateQrCode":
                // A code already on any stored point of sale is refused, whoever asks; otherwise
                // the code is echoed back under codigo.
                if (porCodigo(form.get("codigo")) != null) {
                    return error("El código QR ya está asignado a otro punto de venta.");
                }
                JsonObject valido = new JsonObject();
                valido.addProperty("codigo", form.get("codigo"));
                return valido;
            case "uploadImg":
                return uploadImg(form.get("attachment"));
            case "savePdv":
                // The code to save is codigopdv of the first page; one already in use is refused
                // before anything is stored.
                if (porCodigo(JsonParser.parseString(form.get("datos")).getAsJsonArray().get(0).getAsJsonObject()
                        .get("codigopdv").getAsString()) != null) {
                    return error("El código QR ya está asignado a otro punto de venta.");
                }
                JsonArray pdvs = data.getAsJsonArray("Pdvs");
                // The new Id is one past the highest stored, so gaps are never reused: with Ids 1,
                // 2 and 7 the next is 8, and with none it is 1.
                int id = 0;
                for (JsonElement pdv : pdvs) {
                    id = Math.max(id, pdv.getAsJsonObject().get("Id").getAsInt());
                }
                JsonObject nuevo = new JsonObject();
                nuevo.addProperty("Id", id + 1);
                guardar(nuevo, JsonParser.parseString(form.get("datos")).getAsJsonArray());
                // Added only after guardar returns, so a form that makes it throw leaves the list
                // as it was.
                pdvs.add(nuevo);
                return idDe(nuevo);
            case "updatePdv":
                // The stored record is changed in place, so later reads see the update.
                JsonObject pdv = porId(Integer.parseInt(form.get("id")));
                if (pdv == null) {
                    return error("El punto de venta no existe.");
                }
                guardar(pdv, JsonParser.parseString(form.get("datos")).getAsJsonArray());
                return idDe(pdv);
            default:
                // handle turns this null into the 404.
                return null;
        }
    }

    private JsonObject login(String usuario, String password) {
        for (JsonElement element : data.getAsJsonArray("Usuarios")) {
            // Works on a copy, so removing the credentials leaves the stored user whole; the match
            // is exact and case-sensitive.
            JsonObject user = element.getAsJsonObject().deepCopy();
            if (user.get("Usuario").getAsString().equals(usuario) && user.get("Password").getAsString().equals(password)) {
                user.remove("Usuario");
                user.remove("Password");
                return user;
            }
        }
        // A wrong name, a wrong password and a missing field all give this same ERROR.
        return error("Usuario o contraseña incorrectos.");
    }

    private List<JsonObject> getPdv(Map<String, String> form) {
        List<JsonObject> result = new ArrayList<>();
        // Three kinds of search, tried in this order: a datos filter object, then a qrcode, then
        // an id. The id search compares text, so id=3 matches Id 3 but 03 does not.
        JsonObject datos = form.containsKey("datos") ? JsonParser.parseString(form.get("datos")).getAsJsonObject() : null;
        // Only the points of sale the user may see are searched, already in their vista form.
        for (JsonObject pdv : delUsuario(form.get("userId"), form.get("rol"))) {
            if (datos != null ? cumple(pdv, datos)
                    : form.containsKey("qrcode") ? pdv.get("Codigo").getAsString().equals(form.get("qrcode"))
                    : pdv.get("Id").getAsString().equals(form.get("id"))) {
                result.add(pdv);
            }
        }
        return result;
    }

    /** Every point of sale for a role of 6 or below; only the user's own as gestor above it. */
    private List<JsonObject> delUsuario(String usuario, String rol) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("Pdvs")) {
            JsonObject pdv = element.getAsJsonObject();
            // The role is parsed for every point of sale, so a missing or non-numeric rol throws
            // and is reported as an invalid request. Gestor is compared as text, so a Gestor of 21
            // matches usuario "21".
            if (Integer.parseInt(rol) <= 6 || pdv.get("Gestor").getAsString().equals(usuario)) {
                result.add(vista(pdv));
            }
        }
        return result;
    }

    private boolean cumple(JsonObject pdv, JsonObject datos) {
        // Province and canton are not fields of a point of sale; they come from the sector it
        // belongs to.
        JsonObject sector = porIdEn("Sectores", "id", pdv.get("Sector").getAsInt());
        if (!mismoLugar(datos, "provincia", sector, "Provincia") || !mismoLugar(datos, "canton", sector, "Canton")) {
            return false;
        }
        for (String[] filtro : FILTROS_ID) {
            // A filter that is absent or 0 lets every value through; sectorId 4 keeps only Sector
            // 4.
            int valor = datos.has(filtro[0]) ? datos.get(filtro[0]).getAsInt() : 0;
            if (valor != 0 && pdv.get(filtro[1]).getAsInt() != valor) {
                return false;
            }
        }
        for (String[] filtro : FILTROS_FLAG) {
            // A flag restricts only when it is 1; 0 does not ask for the field to be false.
            if (datos.has(filtro[0]) && datos.get(filtro[0]).getAsInt() == 1 && !pdv.get(filtro[1]).getAsBoolean()) {
                return false;
            }
        }
        return true;
    }

    private static boolean mismoLugar(JsonObject datos, String clave, JsonObject sector, String campo) {
        // A blank or all-space value means any place; a set value fails when the sector is
        // unknown.
        String valor = datos.has(clave) ? datos.get(clave).getAsString().trim() : "";
        return valor.isEmpty() || (sector != null && sector.get(campo).getAsString().equals(valor));
    }

    /** The visits of the user in time order, each the visited point of sale with Tipo, Hora and Recorrido. */
    private List<JsonObject> getRutas(String usuario) {
        List<JsonObject> visitas = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("Visitas")) {
            if (element.getAsJsonObject().get("Usuario").getAsString().equals(usuario)) {
                visitas.add(element.getAsJsonObject());
            }
        }
        // Hora is sorted as text, which gives time order only when every Hora has the same format
        // and width.
        visitas.sort(Comparator.comparing(visita -> visita.get("Hora").getAsString()));
        List<JsonObject> result = new ArrayList<>();
        double km = 0;
        JsonObject anterior = null;
        for (int i = 0; i < visitas.size(); i++) {
            JsonObject punto = vista(porId(visitas.get(i).get("Pdv").getAsInt()));
            if (anterior != null) {
                // Recorrido is the running distance from the first visit: the first point has 0,
                // and each later point adds the leg from the one before it.
                km += distanciaKm(anterior, punto);
            }
            // Tipo 1 marks the first visit, 3 the last and 2 those between; a lone visit gets 1,
            // and two visits get 1 and 3.
            punto.addProperty("Tipo", i == 0 ? 1 : i == visitas.size() - 1 ? 3 : 2);
            punto.addProperty("Hora", visitas.get(i).get("Hora").getAsString());
            // Rounds to two decimals: 3.14159 km becomes 314.159, rounds to 314 and is shown as
            // 3.14.
            punto.addProperty("Recorrido", Math.round(km * 100) / 100.0);
            result.add(punto);
            anterior = punto;
        }
        return result;
    }

    /** Great-circle distance between the Lat/Lon of two points, in km. */
    private static double distanciaKm(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("Lat").getAsDouble());
        double lat2 = Math.toRadians(b.get("Lat").getAsDouble());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.get("Lon").getAsDouble() - a.get("Lon").getAsDouble());
        // This is the haversine formula on a sphere of radius 6371 km; points one degree of
        // latitude apart come out at about 111.19 km.
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private JsonObject getPromedios(int pdvId) {
        JsonObject result = new JsonObject();
        for (String operador : OPERADORES) {
            double[] sumas = new double[PROMEDIOS.length];
            int ventas = 0;
            for (JsonElement element : data.getAsJsonArray("Ventas")) {
                JsonObject venta = element.getAsJsonObject();
                // Sales are matched on both the point of sale's Id and the operator's name.
                if (venta.get("Pdv").getAsInt() == pdvId && venta.get("Operador").getAsString().equals(operador)) {
                    ventas++;
                    for (int i = 0; i < PROMEDIOS.length; i++) {
                        sumas[i] += venta.get(PROMEDIOS[i]).getAsDouble();
                    }
                }
            }
            JsonObject promedio = new JsonObject();
            // Averages each field over the matching sales, so Prepago sales of 10 and 15 give
            // 12.5; an operator with no sales gets an empty object, since the ventas > 0 condition
            // stops the loop at once.
            for (int i = 0; ventas > 0 && i < PROMEDIOS.length; i++) {
                promedio.addProperty(PROMEDIOS[i], Math.round(sumas[i] / ventas * 100) / 100.0);
            }
            result.add(operador, promedio);
        }
        return result;
    }

    private JsonObject uploadImg(String attachment) {
        if (attachment == null || attachment.isEmpty()) {
            return error("No se recibió la imagen.");
        }
        byte[] image;
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped text decodes; a malformed ending throws IllegalArgumentException, caught
            // below.
            image = Base64.getMimeDecoder().decode(attachment);
            // ImageIO.read gives null when no installed reader knows the format, so bytes that
            // decode but aren't an image are refused too.
            if (ImageIO.read(new ByteArrayInputStream(image)) == null) {
                return error("La imagen no es válida.");
            }
        } catch (IllegalArgumentException | IOException e) {
            return error("La imagen no es válida.");
        }
        // Names count up from foto1.jpg; reset empties uploads, so the count starts over.
        String name = "foto" + (uploads.size() + 1) + ".jpg";
        uploads.put(name, image);
        JsonObject result = new JsonObject();
        // A full URL, which the app can send back as NAME; vista leaves names starting with http
        // unchanged.
        result.addProperty("NAME", baseUrl() + "img/" + name);
        return result;
    }

    private byte[] image(String name) throws IOException {
        if (uploads.containsKey(name)) {
            return uploads.get(name);
        }
        try (InputStream in = PdvApiServer.class.getResourceAsStream("img/" + name)) {
            // A name found neither in uploads nor among the bundled img/ resources gives null,
            // which handle sends as a 404.
            return in == null ? null : in.readAllBytes();
        }
    }

    /** Applies the pages that the app sends ([page 1, page 2, {NAME}]) to a point of sale. */
    private static void guardar(JsonObject pdv, JsonArray datos) {
        JsonObject enviado = new JsonObject();
        // Pages are merged in order, so a key repeated in a later page overwrites the earlier
        // value.
        for (JsonElement pagina : datos) {
            pagina.getAsJsonObject().entrySet().forEach(e -> enviado.add(e.getKey(), e.getValue()));
        }
        for (String[] campo : CAMPOS) {
            JsonElement valor = enviado.get(campo[0]);
            // A field the form leaves out keeps its stored value, so an update can send only part
            // of a record.
            if (valor == null) {
                continue;
            }
            switch (campo[2]) {
                case "text": pdv.addProperty(campo[1], valor.getAsString()); break;
                case "int": pdv.addProperty(campo[1], valor.getAsInt()); break;
                // Only 1 sets a flag to true; 0 or any other number stores false.
                case "flag": pdv.addProperty(campo[1], valor.getAsInt() == 1); break;
                // Number fields are parsed from their text, so "9.93" and 9.93 both store 9.93.
                default: pdv.addProperty(campo[1], Double.parseDouble(valor.getAsString()));
            }
        }
        // An empty ruta leaves the stored Ruta as it was.
        if (enviado.has("ruta") && !enviado.get("ruta").getAsString().isEmpty()) {
            pdv.addProperty("Ruta", enviado.get("ruta").getAsString());
        }
        // NAME gets no such check: a form without it throws here, and handle answers that as an
        // invalid request.
        pdv.addProperty("ImagenPDV", enviado.get("NAME").getAsString());
    }

    /** A point of sale as the app reads it: with Estado, the gestor's name and its image's URL. */
    private JsonObject vista(JsonObject pdv) {
        JsonObject vista = pdv.deepCopy();
        // Estado is Activo given as 1 or 0.
        vista.addProperty("Estado", pdv.get("Activo").getAsBoolean() ? 1 : 0);
        JsonObject gestor = porIdEn("Gestores", "CodigoUsuario", pdv.get("Gestor").getAsInt());
        // A gestor code missing from Gestores gives an empty name rather than a failure.
        vista.addProperty("GestorPDV", gestor == null ? "" : gestor.get("Nombre").getAsString());
        String imagen = pdv.get("ImagenPDV").getAsString();
        // Bundled images are stored by file name and become URLs on this server; uploaded ones
        // already hold a full URL.
        vista.addProperty("ImagenPDV", imagen.startsWith("http") ? imagen : baseUrl() + "img/" + imagen);
        return vista;
    }

    private JsonObject porId(int id) {
        return porIdEn("Pdvs", "Id", id);
    }

    private JsonObject porCodigo(String codigo) {
        for (JsonElement pdv : data.getAsJsonArray("Pdvs")) {
            // The first exact match wins, and codes are compared case-sensitively.
            if (pdv.getAsJsonObject().get("Codigo").getAsString().equals(codigo)) {
                return pdv.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject porIdEn(String lista, String clave, int id) {
        for (JsonElement element : data.getAsJsonArray(lista)) {
            // The key must be numeric in every element checked before a match, since each is read
            // with getAsInt.
            if (element.getAsJsonObject().get(clave).getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject idDe(JsonObject pdv) {
        JsonObject result = new JsonObject();
        result.add("Id", pdv.get("Id"));
        return result;
    }

    private static JsonObject resultado(List<JsonObject> pdvs) {
        JsonArray array = new JsonArray();
        pdvs.forEach(array::add);
        JsonObject result = new JsonObject();
        result.add("Resultado", array);
        return result;
    }

    private static JsonObject error(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("ERROR", message);
        return result;
    }

    private static void parseForm(String encoded, Map<String, String> form) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without = is a key with an empty value, so a=1&b gives a="1" and b="";
            // URLDecoder also turns + into a space.
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // An empty body, as for a missing image, passes length 0, which HttpServer takes to mean
        // chunked encoding; nothing is written, so the body ends empty.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        // Closing ends the exchange once the body stream has been closed.
        exchange.close();
    }
}
