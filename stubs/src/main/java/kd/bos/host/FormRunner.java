/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the start of the stand-in host. It loads SQL data files into the
 * database, opens a form by number and then reads typed commands, one per line, from standard
 * input; after each command it prints what changed on the form (see HELP).
 *
 *   java -cp <classes and jars> kd.bos.host.FormRunner <formId> [--data file.sql]...
 *        [--param key=value]... [--pk id] [--user id] [--org id]
 */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.H2Database;

public final class FormRunner {

    private static final String HELP = String.join("\n",
            "commands (field#row names a cell of entry row `row`, rows count from 0):",
            "  set <field>[#row] <value>     edit a field; basedata as id, number or name (a,b for multi), null clears",
            "  click <key>[#row]             click a label, button, panel or a cell's button",
            "  item <itemKey>                click a toolbar item (runs its operation)",
            "  select <entry> [row]...       select grid rows (none: clear selection)",
            "  f7 <field>[#row]              open the F7 list of a basedata field",
            "  pick <id|number|name|#i>...   pick rows in the open F7 list and close it",
            "  lookup <field>[#row] <value>  type a value into a basedata cell",
            "  node <id|text>                click a tree node",
            "  search <text>                 search box",
            "  card <row>                    click a card of the card entry",
            "  list <list> <row>             tick or untick a list row",
            "  lfilter <list> [<field> <op> <value>]  filter a list (e.g. name like %North%), no filter clears",
            "  remove <value> | removeall    remove from the selected-items box",
            "  op <operation> [name=value]...   run an operation with option variables",
            "  import <json>                 import values, e.g. {\"org\":\"O1\",\"taskentry\":[{\"tasknumber\":\"T1\"}]}",
            "  close [json|text]             close the last child form with that data",
            "  closeform                     close the form",
            "  call <Class.method> [json args]  call an application helper, e.g.",
            "      call WorkBenchFormUtils.updateTaskDetail [1900000000000000814, \"c\", null, \"@view\", 2]",
            "  show | cache | help | quit    whole state, page cache, this help, stop");

    private FormRunner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("usage: FormRunner <formId> [--data file.sql]... [--param key=value]... [--pk id] [--user id] [--org id]");
            System.out.println(HELP);
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        Object pk = null;
        RequestContext context = RequestContext.get();
        long user = context.getCurrUserId();
        long org = context.getOrgId();
        for (int i = 1; i < args.length; i++) {
            String value = args[++i];
            switch (args[i - 1]) {
                case "--data":
                    H2Database.runSqlFile(value);
                    break;
                case "--param":
                    String text = value.substring(value.indexOf('=') + 1);
                    params.put(value.substring(0, value.indexOf('=')), text.startsWith("[") || text.startsWith("{") ? JSON.parse(text) : text);
                    break;
                case "--pk":
                    pk = Long.valueOf(value);
                    break;
                case "--user":
                    user = Long.parseLong(value);
                    break;
                case "--org":
                    org = Long.parseLong(value);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i - 1]);
            }
        }
        FormHost.login(user, org);
        FormHost host = FormHost.open(args[0], params, pk);
        System.out.println("opened " + args[0] + " (type help for the commands)");
        print(host.state());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !"quit".equals(line.trim()); line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            Map<String, String> before = host.state();
            try {
                if (run(host, line)) {
                    printChanges(before, host.state());
                }
            } catch (RuntimeException | StackOverflowError e) {
                printChanges(before, host.state());
                StackTraceElement at = Arrays.stream(e.getStackTrace()).filter(f -> f.getClassName().startsWith("kd.")).findFirst().orElse(null);
                System.out.println("  error: " + e + (at == null ? "" : " at " + at));
            }
        }
    }

    /** Runs one command; false when it printed its own output. */
    private static boolean run(FormHost host, String line) {
        String command = line.split("\\s+")[0];
        String rest = line.substring(command.length()).trim();
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (command) {
            case "show":
                print(host.state());
                return false;
            case "cache":
                print(host.pageCache());
                return false;
            case "help":
                System.out.println(HELP);
                return false;
            case "set":
                String[] value = rest.split("\\s+", 2);
                host.set(field(value[0]), value.length < 2 || "null".equals(value[1]) ? null : value[1], row(value[0]));
                break;
            case "click":
                host.click(field(rest), row(rest));
                break;
            case "item":
                host.item(rest);
                break;
            case "select":
                host.select(words[0], Arrays.stream(words).skip(1).mapToInt(Integer::parseInt).toArray());
                break;
            case "f7":
                host.f7(field(rest), row(rest));
                break;
            case "pick":
                host.pick(words);
                break;
            case "lookup":
                host.lookup(field(words[0]), row(words[0]), rest.substring(words[0].length()).trim());
                break;
            case "node":
                host.node(rest);
                break;
            case "search":
                host.search(rest);
                break;
            case "card":
                host.card(Integer.parseInt(rest));
                break;
            case "list":
                host.listClick(words[0], Integer.parseInt(words[1]));
                break;
            case "lfilter":
                String[] filter = rest.split("\\s+", 4);
                host.listFilter(filter[0], filter.length < 4 ? null : filter[1], filter.length < 4 ? null : filter[2],
                        filter.length < 4 ? null : filter[3].matches("-?\\d+") ? (Object) Long.valueOf(filter[3]) : filter[3]);
                break;
            case "remove":
                host.remove(rest);
                break;
            case "removeall":
                host.removeAll();
                break;
            case "op":
                OperateOption option = OperateOption.create();
                for (String variable : Arrays.copyOfRange(words, 1, words.length)) {
                    option.setVariableValue(variable.substring(0, variable.indexOf('=')), variable.substring(variable.indexOf('=') + 1));
                }
                host.operation(words[0], option);
                break;
            case "import":
                host.importData(JSON.parseObject(rest, Feature.OrderedField));
                break;
            case "close":
                host.closeChild(FormHost.returnData(rest));
                break;
            case "call":
                host.call(words[0], rest.length() > words[0].length() ? JSON.parseArray(rest.substring(words[0].length())) : new ArrayList<>());
                break;
            case "closeform":
                host.close();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command + " (type help)");
        }
        return true;
    }

    private static String field(String word) {
        return word.contains("#") ? word.substring(0, word.indexOf('#')) : word;
    }

    private static int row(String word) {
        return word.contains("#") ? Integer.parseInt(word.substring(word.indexOf('#') + 1)) : -1;
    }

    private static void print(Map<String, String> state) {
        state.forEach((k, v) -> System.out.println("  " + k + ": " + v));
    }

    private static void printChanges(Map<String, String> before, Map<String, String> after) {
        boolean changed = false;
        for (Map.Entry<String, String> e : after.entrySet()) {
            if (!Objects.equals(before.get(e.getKey()), e.getValue())) {
                System.out.println("  " + e.getKey() + ": " + e.getValue());
                changed = true;
            }
        }
        for (String key : before.keySet()) {
            if (!after.containsKey(key)) {
                System.out.println("  " + key + ": (gone)");
                changed = true;
            }
        }
        if (!changed) {
            System.out.println("  (no change)");
        }
    }
}
