/*
 * Stand-in for the company's 1C SOAP service, which can't be had here. A small HTTP server that
 * answers CheckRegistration, SendCity, UserRegistration, FindTask, AcceptedStatus and
 * FinalizingTask in the element names the app's soap classes read. It loads users, cities and
 * tasks from its data file (stubs/service-data.xml) and keeps their state in memory while it
 * runs. Dates in the data are offsets from the server's start ("-1h", "+2d", "+30m").
 *
 * Start: java -cp target/classes stubservice.SoapService [port] [data file]
 */
package stubservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SoapService {
    public static final int DEFAULT_PORT = 8090;
    public static final String DEFAULT_DATA = "stubs/service-data.xml";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String CARD_ACCOUNT = "\u0421ardAccount";

    final List<Map<String, String>> cities = new ArrayList<>();
    final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    final Map<String, Task> tasks = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    /** A task with the phones it is offered to, the phone that took it, and what was reported. */
    public static class Task {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final List<Map<String, String>> places = new ArrayList<>();
        public final List<String> phones = new ArrayList<>();
        public String taker;
        public String distributed;
        public final Map<String, Integer> samples = new LinkedHashMap<>();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        SoapService service = start(port, args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("SOAP service stand-in listening on http://localhost:" + service.port() + "/");
    }

    public static SoapService start(int port, String dataFile) throws Exception {
        SoapService service = new SoapService();
        service.load(new File(dataFile));
        service.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        service.server.createContext("/", service::handle);
        service.server.start();
        return service;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, String> user(String phone) {
        return users.get(phone);
    }

    public Task task(String number) {
        return tasks.get(number);
    }

    private void load(File file) throws Exception {
        Element root = parser().parse(file).getDocumentElement();
        long now = System.currentTimeMillis();
        for (Element city : children(root, "city"))
            cities.add(attributes(city, now));
        for (Element user : children(root, "user")) {
            Map<String, String> fields = attributes(user, now);
            users.put(fields.get("Phone"), fields);
        }
        for (Element element : children(root, "task")) {
            Task task = new Task();
            task.fields.putAll(attributes(element, now));
            task.phones.addAll(Arrays.asList(task.fields.remove("phones").split(",")));
            task.taker = task.fields.remove("taker");
            for (Element place : children(element, "place"))
                task.places.add(attributes(place, now));
            tasks.put(task.fields.get("Nomer"), task);
        }
    }

    private static DocumentBuilder parser() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && (name == null || name.equals(node.getLocalName())))
                list.add((Element) node);
        return list;
    }

    /** The element's attributes; an offset such as "-1h", "+2d" or "+30m" becomes a date. */
    private static Map<String, String> attributes(Element element, long now) {
        Map<String, String> map = new LinkedHashMap<>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String value = attributes.item(i).getNodeValue();
            if (value.matches("[+-]\\d+[mhd]")) {
                long unit = value.endsWith("m") ? 60_000L : value.endsWith("h") ? 3_600_000L : 86_400_000L;
                long offset = Long.parseLong(value.substring(value.startsWith("+") ? 1 : 0, value.length() - 1));
                value = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(now + offset * unit));
            }
            map.put(attributes.item(i).getNodeName(), value);
        }
        return map;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            Element body = (Element) parser().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
            Element request = children(body, null).get(0);
            String method = request.getLocalName();
            StringBuilder result = new StringBuilder();
            switch (method) {
                case "CheckRegistration": checkRegistration(request, result); break;
                case "SendCity": sendCity(result); break;
                case "UserRegistration": userRegistration(request, result); break;
                case "FindTask": findTask(request, result); break;
                case "AcceptedStatus": acceptedStatus(request, result); break;
                case "FinalizingTask": finalizingTask(request, result); break;
                default: throw new IllegalArgumentException("Unknown method " + method);
            }
            reply = "<m:" + method + "Response xmlns:m=\"" + request.getNamespaceURI() + "\"><m:return>"
                    + result + "</m:return></m:" + method + "Response>";
        } catch (Exception exception) {
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                    + escape(String.valueOf(exception.getMessage())) + "</faultstring></soap:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void checkRegistration(Element request, StringBuilder result) {
        String phone = text(request, "Phone");
        Map<String, String> user = users.get(phone);
        returnCode(result, 0, null);
        if (user == null)
            return;
        String code = String.format("%04d", random.nextInt(10000));
        // The code stands for the SMS the real service sends.
        System.out.println("CheckRegistration: code " + code + " for " + phone);
        element(result, "CheckCode", code);
        result.append("<m:CheckRegistration_List>");
        group(result, "CheckRegistration_Table", user);
        result.append("</m:CheckRegistration_List>");
    }

    private void sendCity(StringBuilder result) {
        returnCode(result, 0, null);
        result.append("<m:City_List>");
        for (Map<String, String> city : cities)
            group(result, "City_Table", city);
        result.append("</m:City_List>");
    }

    private void userRegistration(Element request, StringBuilder result) {
        String phone = text(request, "Phone");
        boolean update = "1".equals(text(request, "Update"));
        if (update != users.containsKey(phone)) {
            returnCode(result, 1, update ? "Пользователь с номером " + phone + " не зарегистрирован"
                    : "Номер " + phone + " уже зарегистрирован");
            return;
        }
        Map<String, String> user = new LinkedHashMap<>();
        for (String name : new String[]{"Phone", "LastName", "FirstName", "MiddleName", "Address", CARD_ACCOUNT, "BIK", "IIN"})
            user.put(name, text(request, name));
        user.put("CityName", text(request, "City"));
        user.put("Checked", update ? users.get(phone).get("Checked") : "0");
        users.put(phone, user);
        returnCode(result, 0, null);
    }

    private void findTask(Element request, StringBuilder result) {
        String phone = text(request, "FindYourPhone");
        returnCode(result, 0, null);
        StringBuilder list = new StringBuilder();
        for (Task task : tasks.values()) {
            if (!task.phones.contains(phone) || (task.taker != null && !task.taker.equals(phone)))
                continue;
            list.append("<m:FindTask_List>");
            for (Map.Entry<String, String> field : task.fields.entrySet())
                element(list, field.getKey(), field.getValue());
            list.append("<m:FindTask_Table>");
            for (Map<String, String> place : task.places)
                group(list, "FindTask_Place", place);
            list.append("</m:FindTask_Table></m:FindTask_List>");
        }
        if (list.length() > 0)
            result.append("<m:FindTask_Lists>").append(list).append("</m:FindTask_Lists>");
    }

    /** All items are checked before any is kept: one unknown or taken task fails the call with -9. */
    private void acceptedStatus(Element request, StringBuilder result) {
        List<Element> items = children(children(request, "Tasks_List").get(0), "In_list");
        for (Element item : items) {
            Task task = tasks.get(text(item, "NumberTasks"));
            String phone = text(item, "Phone");
            if (task == null || !task.phones.contains(phone) || (task.taker != null && !task.taker.equals(phone))) {
                returnCode(result, -9, "Задача " + text(item, "NumberTasks") + " недоступна для номера " + phone);
                return;
            }
        }
        for (Element item : items) {
            Task task = tasks.get(text(item, "NumberTasks"));
            String status = text(item, "Status");
            task.fields.put("StatusKod", status);
            task.taker = "000000006".equals(status) ? null : text(item, "Phone");
            if ("000000007".equals(status))
                task.distributed = text(item, "Value");
            System.out.println("AcceptedStatus: task " + text(item, "NumberTasks") + " " + status + " at "
                    + text(item, "Latitude") + "," + text(item, "Longitude") + " value " + text(item, "Value"));
        }
        returnCode(result, 0, null);
    }

    private void finalizingTask(Element request, StringBuilder result) {
        Task task = tasks.get(text(request, "Number_Tasks"));
        if (task == null) {
            returnCode(result, 1, "Задача " + text(request, "Number_Tasks") + " не найдена");
            return;
        }
        task.fields.put("StatusKod", "000000005");
        for (Element list : children(children(request, "Finalize_list").get(0), null))
            task.samples.put(list.getLocalName(), children(list, null).size());
        System.out.println("FinalizingTask: task " + text(request, "Number_Tasks") + " " + task.samples);
        returnCode(result, 0, null);
    }

    private static String text(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent();
    }

    private static void returnCode(StringBuilder result, int code, String error) {
        element(result, "ReturnCode", String.valueOf(code));
        if (error != null)
            element(result, "Error", error);
    }

    private static void group(StringBuilder result, String name, Map<String, String> fields) {
        result.append("<m:").append(name).append('>');
        for (Map.Entry<String, String> field : fields.entrySet())
            element(result, field.getKey(), field.getValue());
        result.append("</m:").append(name).append('>');
    }

    private static void element(StringBuilder result, String name, String value) {
        result.append("<m:").append(name).append('>').append(escape(value)).append("</m:").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
