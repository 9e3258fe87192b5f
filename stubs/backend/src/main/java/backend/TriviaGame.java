/*
 * Stand-in for the trivia push service: one web socket, running the questions of one trivia for
 * one user, paced by Backend's trivia.pace.ms (its times are data seconds times the pace).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A live trivia: after start_delay_seconds, per question a QUESTION {id, question, options,
 * time_to_answer}, its time later a QUESTION_RESULT {question_id, answer, selected_option,
 * correct} graded on this user's answers to submit_answer, result_seconds later the next one;
 * then TRIVIA_RESULT and the socket closes. A trivia not live sends only its TRIVIA_RESULT.
 */
class TriviaGame extends WebSocketListener implements Runnable {
    private final Backend backend;
    private final JsonObject trivia;
    private final String session;
    private volatile Thread thread;
    private volatile WebSocket socket;

    TriviaGame(Backend backend, JsonObject trivia, String userId) {
        this.backend = backend;
        this.trivia = trivia;
        this.session = userId + "|" + Backend.text(trivia, "id");
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
        thread = new Thread(this, "trivia " + session);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        thread.interrupt();
        webSocket.close(1000, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void pause(String key, JsonObject from) throws InterruptedException {
        Thread.sleep(Math.round(from.get(key).getAsDouble() * backend.paceMs));
    }

    private void send(String type, JsonObject data) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.add("data", data);
        socket.send(Backend.GSON.toJson(message));
        System.out.println("push " + session + ": " + type);
    }

    @Override
    public void run() {
        try {
            if (Backend.text(trivia, "is_live").equals("1")) {
                pause("start_delay_seconds", trivia);
                for (JsonElement e : trivia.getAsJsonArray("questions")) {
                    JsonObject q = e.getAsJsonObject();
                    String id = Backend.text(q, "id");
                    backend.answers.remove(session + "|" + id);
                    backend.openQuestions.put(session, id);
                    JsonObject question = Backend.pick(q, "id", "question", "options");
                    long seconds = (long) Math.ceil(q.get("time_to_answer").getAsDouble() * backend.paceMs / 1000);
                    question.addProperty("time_to_answer", String.valueOf(Math.max(1, seconds)));
                    send("QUESTION", question);
                    pause("time_to_answer", q);
                    backend.openQuestions.remove(session, id);
                    String picked = backend.answers.get(session + "|" + id);
                    JsonObject result = new JsonObject();
                    result.addProperty("question_id", id);
                    result.add("answer", q.get("answer"));
                    result.addProperty("selected_option", picked);
                    result.addProperty("correct", q.get("answer").getAsString().equals(picked));
                    send("QUESTION_RESULT", result);
                    pause("result_seconds", trivia);
                }
            }
            int answered = 0;
            int correct = 0;
            for (JsonElement e : trivia.getAsJsonArray("questions")) {
                String picked = backend.answers.get(session + "|" + Backend.text(e.getAsJsonObject(), "id"));
                answered += picked == null ? 0 : 1;
                correct += Backend.text(e.getAsJsonObject(), "answer").equals(picked) ? 1 : 0;
            }
            int questions = trivia.getAsJsonArray("questions").size();
            JsonObject total = new JsonObject();
            total.add("trivia_id", trivia.get("id"));
            total.addProperty("questions", questions);
            total.addProperty("answered", answered);
            total.addProperty("correct_answers", correct);
            total.addProperty("winner", questions > 0 && correct == questions);
            total.add("reward", trivia.get("reward"));
            send("TRIVIA_RESULT", total);
            socket.close(1000, "Trivia over");
        } catch (InterruptedException e) {
            // The client left; nothing more to send.
        } finally {
            backend.openQuestions.remove(session);
        }
    }
}
